package com.solberix.optimus.controllers.log;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @description Clase que será encargada de escribir en archivos de texto el log de la aplicación y
 *              las interacciones con el ESB
 */
public final class Logg {

    /** Directorio donde se guardarán los archivos de log */
    private static File directory = null;

    /** Formato de la fecha que antecede a cada entrada del log */
    private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /** Formato que se usará para la fecha de los archivos .log */
    private static final SimpleDateFormat _dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");

    /** Para darles un formato a las fechas de los archivos ZIP */ 
    private static final SimpleDateFormat _dateFormatSimplified = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
    
    /** Bandera que indica si ya se ha creado el directorio */
    private static boolean existDirectory = false;

    /** Etiqueta para las entradas del Logg cuando se crea el directorio de logs */
    private static final String LOGG_CREATE_DIRECTORIO_LOG = "Logg.createDirLog";

    /**
     * @description Método encargado de guardar un archivo que simulará al Log y que podrá ser usado para debugear el problema en caso de ser necesario
     * @param texto Texto que se agregará al LOG
     */
    private static synchronized void writeFile(String texto){
      // Nothing is written until createDirectorioLog has set existDirectory; before that every
      // entry is silently dropped.
      if (existDirectory){
          // One file per calendar day, so entries logged after midnight go to a new file without
          // any rollover logic.
          File logf = new File (directory, "debugZenit_"+ _dateFormatFile.format(System.currentTimeMillis())+".log");
    
          // A failed createNewFile is only reported; the FileWriter below still tries to create
          // the file on its own.
          if (!logf.exists()){
              try {
                  logf.createNewFile();
              } catch (IOException e) {
                  Crashlytics.logException(e);
                  e.printStackTrace();
              }
          }
    
          // Opened in append mode and closed after every entry, also when a write fails, so each
          // line reaches disk immediately and the file is never held open between calls.
          try (BufferedWriter bw = new BufferedWriter(new FileWriter(logf, true))) {
              bw.append(texto);
              bw.newLine();
          } catch (IOException e) {
              Crashlytics.logException(e);
              e.printStackTrace();
          }
        }
    }

  /**
   * @descriptin Método encargado de obtener el último archivo de log el cual debe ser del día.
   * @return El archivo de log. De lo contrario una execpción.
   * @throws IOException
   */
    public static synchronized File getLastLogFile() throws IOException {
      File file;
      if (existDirectory) {
        // Must build the same name as writeFile, otherwise today's log is never found.
        String nombreArchivo = "debugZenit_"+ _dateFormatFile.format(System.currentTimeMillis())+".log";
        file = new File (directory, nombreArchivo);

        if (file.exists()) {
          return file;
        } else {
          // Throws rather than returning null, so a day with no entries yet is reported as an
          // IOException.
          throw new IOException(String.format("El archivo de log %s no existe", nombreArchivo));
        }
      } else {
        throw new IOException("El directorio de log no existe");
      }
    }

    /**
     * @description Método que obtiene un archivo al proporcionar el nombre del mismo.
     * @param nombreArchivo Nombre del archivo que se requiere obtener
     * @return El archivo que se requirió pasando su nombre como parámetro
     * @throws IOException
     */
    public static synchronized File getFileByName(String nombreArchivo) throws IOException {
      File file;
      if (existDirectory) {
        // The name is resolved against the log directory as given, so a name containing path
        // separators reaches outside it.
        file = new File (directory, nombreArchivo);
        if (file.exists()) {
          return file;
        } else {
          throw new IOException(String.format("El archivo  %s no existe", nombreArchivo));
        }
      } else {
        throw new IOException("El directorio no existe");
      }
    }
    
    /**
     * @description Método que devuelve una lista con los archivos de log existentes de los últimos N días.
     * @return Lista de archivos de log que se pueden obtener
     * @param lastDays int con la cantidad de días que se desean enviar por Logs
     * @throws IOException 
     */
    public static synchronized List<File> getLastNLogFiles(int lastDays) throws IOException {
        List<File> listLogFile = new ArrayList<File>();
        // A non-positive count is reported with the same IOException as a missing directory.
        if (existDirectory && lastDays>0) {
            File file;
            String nombreArchivo;
            Calendar cal = Calendar.getInstance();
            // The do-while checks today first and then steps back one day per pass, so lastDays =
            // 5 checks today and the four previous days; days without a file are skipped, so the
            // list may hold fewer than lastDays files or be empty.
            do{
                nombreArchivo = "debugZenit_"+ _dateFormatFile.format(cal.getTime()) +".log";
                file = new File (directory, nombreArchivo);
                if (file.exists())
                    listLogFile.add(file);
                // Calendar.add rolls across month and year boundaries, so the first of a month
                // correctly steps back to the last day of the previous month.
                cal.add(Calendar.DAY_OF_MONTH, -1);
            } while(--lastDays>0);
        }else{
            throw new IOException("El directorio de log no existe o la cantidad solicitada es invalida");
        }
        
        return listLogFile;
    }

    /**
     * @description Método que se encarga de crear el directorio donde se guadarán los registros de log de la aplicación
     */
    public static synchronized void createDirectorioLog(){
        Log.d(LOGG_CREATE_DIRECTORIO_LOG, "entro a crear directorio");
        try{
            Log.d(LOGG_CREATE_DIRECTORIO_LOG, "entro al try");

            // Without mounted external storage existDirectory keeps its previous value, so logging
            // stays off if it was never enabled.
            boolean sdCardAvailable = android.os.Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED);

            if (sdCardAvailable){
                File sdDir = android.os.Environment.getExternalStorageDirectory();

                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "se monto el medio");
                directory = new File(sdDir.getAbsolutePath()+"/ZENIT");
                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "la variable dir tiene: "+ directory.getAbsolutePath());

                if(!directory.exists()){
                    // existDirectory follows the result of mkdirs, so a failed creation keeps file
                    // logging off.
                    existDirectory = directory.mkdirs();
                }else{
                    existDirectory = true;
                }

                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "existDirectory: "+existDirectory);
            }else{
                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "no esta montada la tarjeta");
            }

        } catch(Exception ex) {
          Crashlytics.logException(ex);
          Log.d(LOGG_CREATE_DIRECTORIO_LOG, "error al crear: "+ ex.getMessage());
        }

    }

    /**
     * @description Método encargado de simular al Log y que pueda ser usado para el debug del producto
     * @param dato Dato que se agragará incluyendo la fecha que antecede al mismo
     */
    public static synchronized void persist(String dato){
          // The timestamp is written directly before the text with no separator; the level methods
          // below start their text with " - ". The class lock keeps the shared formatter to one
          // thread at a time.
          Logg.writeFile(_dateFormat.format(System.currentTimeMillis()) + dato);
    }

    /**
     * @description Método que imprime un mensaje con informatión en el flujo de la aplicación
     * @param tag Etiqueta del mensaje
     * @param msg Mensaje de información a indicar
     */
    public static void info(String msg, String tag){
        Log.i(tag, msg);
        // The number after the dash is the level written to the file: 1 error, 2 warn, 3 info, 4
        // debug.
        Logg.persist( " - 3" + " [" + tag + "]: " + msg );
    }

    /**
     * @description Método que imprime un mensaje con un error en el log
     * @param tag Etiqueta del mensaje
     * @param msg Message con el error a imprimir
     */
    public static void error(String msg, String tag){
        Log.e(tag, msg);
        Logg.persist( " - 1" + " [" + tag + "]: " + msg );
    }

    /**
     * @description Método que imprime un mensaje con una advertencia
     * @param tag Etiqueta del mensaje
     * @param msg Advertencia a mostrar en el log
     */
    public static void warn(String msg, String tag){
        Log.w(tag, msg);
        Logg.persist( " - 2" + " [" + tag + "]: " + msg );
    }

    /**
     * @description Método que imprime un mensaje con información para el debug en caso de requerirse
     * @param tag Etiqueta del mensaje
     * @param msg Mensaje que se mostrará en el debug
     */
    public static void debug(String msg, String tag){
        Log.d(tag, msg);
        Logg.persist( " - 4" + " [" + tag + "]: " + msg );
    }
    
    /**
     * Metodo encargado de crear los archivos para poder generar el dump de optimus, incluye capatura de pantalla
     * e interacciones con el ESB.
     * @param bitmap Imagen del screenshot a guardar en el dump de Optimus
     * @param bufferInteractions Buffer de las interacciones realizadas con el ESB
     * @return File Archivo comprimido con todos los dumps
     */
    public static synchronized File generateOptimusDumpFile(Bitmap bitmap, String bufferInteractions) throws IOException {
        
        /* Guardamos el screenshot, y se obtiene el archivo */
        File screenshotFile = Logg.saveScreenshot(bitmap);
        
        /* Se obtienen los logs de los ultimos 5 dias (en caso de existir) */
        List<File> listAllDumpFiles = Logg.getLastNLogFiles(5);
        
        /* Se agrega el screenshot a la lista de archivos para el dump, si se pudo escribir */
        if (screenshotFile.exists()) {
            listAllDumpFiles.add(screenshotFile);
        }
        
        /* Se guarda las interacciones con el ESB en un archivo .txt */
        File archivoInteraccionesESB = Logg.saveESBInteractions(bufferInteractions);
        
        /* Se agrega a la lista de archivos las interacciones con el ESB */
        listAllDumpFiles.add(archivoInteraccionesESB);
        
        /* Se comprimen todos los dump files a un archivo ZIP que se guardara en el directorio de logs de la aplicacion */
        File dumpFile = Logg.saveZip(listAllDumpFiles);
        
        /* Se procede a borrar el screenshot y el archivo antes de retornar el valor del archivo.zip */
        try {
        	// File.delete reports failure by returning false, so this catch only sees exceptions
        	// such as SecurityException and a failed delete is not logged.
        	screenshotFile.delete();
        	archivoInteraccionesESB.delete();
        } catch (Exception e) {
        	Logg.error("Error trying to delete temporary files: " + e, "Logg.generateOptimusDumpFile");
        }
        return dumpFile;
    }
    
    /**
     * @description Método encargado se guardar el screenshot con el cual se estará generando el OptimusDump
     * @param bitmap Es el bitmap a guardar en formato JPEG en el directorio de log
     * @return Archivo donde se guardará el screenshot
     */
    private static synchronized File saveScreenshot(Bitmap bitmap) {
        File file = null;
        if (existDirectory){
            // The millisecond timestamp in the name keeps screenshots from colliding, and the
            // exists check then skips writing if a file with that name is already there. The name
            // uses the zip name's timestamp format, without the colons and spaces that storage rejects.
            file = new File (directory, "debugZenit_"+ _dateFormatSimplified.format(System.currentTimeMillis())+".jpg");
            if (!file.exists()){
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // JPEG quality 100 is the highest setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
        
        return file;
    }

    /**
     * @description Metodo encargado de guardar un archivo que servira para realizar persistencia de las interacciones realizadas con el ESB
     * @param string Texto que se guardara a partir de lo que regrese el ESB
     */
    private static synchronized File saveESBInteractions(String string) {
        File file = null;
        if (existDirectory) {
            file = new File (directory, "ESBInteractions.txt");
            if (!file.exists()){
                try {
                  file.createNewFile();
                } catch (IOException e) {
                  Crashlytics.logException(e);
                  e.printStackTrace();
                }
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
                bw.append(string);
                bw.newLine();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
          }
        
        return file;
    }
    
    /**
     * Metodo que comprime todos los archivos a un zip
     * @param files Lista de files a incluir
     * @return Archivo zip generado
     */
    private static synchronized File saveZip(List<File> files) throws IOException {
        /* Primero creamos un archivo.zip donde guardaremos todos los File de los cuales se debe realizar persistencia */
        String nombreZip = "optimusDump_" + _dateFormatSimplified.format(System.currentTimeMillis()) + ".zip";
        // Neither stream is closed if an entry fails, so an exception here leaves a partial zip
        // and open handles behind.
        FileOutputStream zipFos = new FileOutputStream(directory + "/" + nombreZip);
        ZipOutputStream zipOs = new ZipOutputStream(zipFos);

        // Variables a ser usadas
        byte[] buffer = new byte[1024];
        int len;

        // Se itera sobre los files para incluirlos en el objeto ZipEntry
        for(File archivo : files) {
            FileInputStream fis = new FileInputStream(archivo);
            // Entries use only the file name, so two inputs with the same name would produce
            // duplicate entries and putNextEntry throws.
            zipOs.putNextEntry(new ZipEntry(archivo.getName()));

            // read returns -1 at the end of the stream, and any zero-length read is written as an
            // empty chunk.
            while((len = fis.read(buffer)) >= 0){
                zipOs.write(buffer, 0, len);
            }
            
            fis.close();
        }

        // Closing the zip stream writes the central directory; without it the archive cannot be
        // read.
        zipOs.close();
        zipFos.close();

        return new File(directory, nombreZip);
    }

    /**
     * Metodo encargado de eliminar un archivo
     * @param file Archivo a eliminar
     */
    public static synchronized void deleteFile(File file) {
        String fileName = file.getName();
        boolean success;
        try {
            Logg.info(String.format("Trying to delete file: %s", fileName), "Logg.deleteFile");
            success = file.delete();
            if (success){
                Logg.info(String.format("File %s has been deleted successfully.", fileName), "Logg.deleteFile");
            } else {
                Logg.info(String.format("File %s could not be deleted.", fileName), "Logg.deleteFile");
            }
        } catch (SecurityException e) {
            Logg.error(String.format("Error deleting %s: %s", fileName, e.getMessage()), "Logg.deleteFile");
            e.printStackTrace();
        }
    }
    
    /**
     * Metodo encargado para borrar todos los optimusDumps creados
     */
    public static synchronized void deleteAllDumpFiles() {
        try {
        // list() returns null when directory is null or cannot be read; the resulting exception is
        // caught and logged below.
        String files[] = directory.list();
        for (String fileName : files) {
            // Matches the name anywhere, not just as a prefix.
            if (fileName.contains("optimusDump_")) {
                Logg.info(String.format("Deleting OptimusDump file: %s", fileName), "Logg.deleteAllDumpFiles");
                new File(directory, fileName).delete();
            }
        }
        } catch (Exception e) {
            Logg.error(String.format("Error deleting OptimusDump files: %s", e.getMessage()), "Logg.deleteAllDumpFiles");
            e.printStackTrace();
        }
    }
}
