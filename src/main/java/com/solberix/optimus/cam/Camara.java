package com.solberix.optimus.cam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Camara {

    /**
     * A file longer than this many bytes is recompressed before encoding.
     */
    public static final long MAX_FILE_SIZE = 37888;
	private WebView optWebview;

    public Camara(WebView optWebview) {
        this.optWebview = optWebview;
    }

    /**
     * Returns null when getPhotoForStore hits an exception, since that method logs it and returns
     * null.
     */
    public JSONObject getPhotoData(String path) {
        JSONObject jsonObjectReturn = null;
        try {
            jsonObjectReturn = getPhotoForStore(path);
        } catch (Exception ex) {
            Log.d("Optimus", "Camara: " + ex.toString());
        }
        return jsonObjectReturn;
    }

    /**
     * Returns -1 only if creating the File or reading its length throws; File.length gives 0 for a
     * missing file.
     */
    private long getFileSize(String path) {
		Log.d("optimus","getTamanioFoto, path: " + path);
        long tamanio;
        tamanio = -1;
        try {
            File localFile = new File(path);
            tamanio = localFile.length();
            Log.d("optimus","getTamanioFoto, File lenght: " + tamanio);
        } catch (Exception ex) {
			Log.d("optimus",ex.toString());
        }
        return tamanio;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and encodes it with no line breaks; on
     * failure it logs and returns the initial value.
     */
    private String getBase64FromFile(String imagePath) {
        String encodedImage = "";
        try {
			Uri fileUri = Uri.fromFile(new File(imagePath));
			InputStream imageStream = optWebview.getContext().getContentResolver().openInputStream(fileUri);		
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int n = 0;
			byte[] buffer = new byte[1024];
			while (-1 != (n = imageStream.read(buffer))) {	
				output.write(buffer, 0, n);
			}
			imageStream.close();
			byte[] byteArray = output.toByteArray();
			encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);			
        } catch (Exception ex) {
			Log.d("optimus",ex.toString());
        }
        return encodedImage;
    }

    private JSONObject getPhotoForStore(String path) {
        JSONObject jsonObjectImage = new JSONObject();
        String cropPath = path;
        if (path.contains("file://")) {
            cropPath = path.substring(7);
        }
        
        try {
            jsonObjectImage.put("url", path);

            long tamanioImagen = getFileSize(cropPath);
			        
            if (tamanioImagen > MAX_FILE_SIZE ) {
			   // Comprime la imagen hasta que pese como maximo MAX_FILE_SIZE bytes (37 Kilobytes)
			   int quality = 80;
			   // Each pass compresses the photo as decoded once here and overwrites the file: 80, 70,
			   // 60 and so on down to 0, which is kept even if it stays above the limit.
			   Bitmap bitmap = BitmapFactory.decodeFile( cropPath );
			   while(true){
					File file=new File(cropPath);
					OutputStream fOut=new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					// Size is re-read after each pass: if quality 80 gives 50000 bytes, 70 gives
					// 40000 and 60 gives 36000, the loop stops at 60.
					tamanioImagen = this.getFileSize(cropPath);
					if (tamanioImagen <= MAX_FILE_SIZE || quality == 0) {
						break;
					} else {
						quality-=10;
					}
				}						
				jsonObjectImage.put("base64", getBase64FromFile(cropPath));
                jsonObjectImage.put("length", tamanioImagen);			  
            } else {
				jsonObjectImage.put("base64", getBase64FromFile(cropPath));
                jsonObjectImage.put("length", tamanioImagen);            
            }

            // Dimensions come from the file after any recompression; if it cannot be decoded,
            // decodeFile returns null, getWidth throws, and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeFile(cropPath);
            jsonObjectImage.put("width", bitmap.getWidth());
            jsonObjectImage.put("height", bitmap.getHeight());

            return jsonObjectImage;
        } catch (Exception ex) {
			Log.d("optimus",ex.toString());
        }
        return null;
    }
}
