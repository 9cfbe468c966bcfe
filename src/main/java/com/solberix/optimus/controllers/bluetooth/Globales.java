package com.solberix.optimus.controllers.bluetooth;

/**
 * Tiempos y valores comunes de la medicion por bluetooth.
 */
public final class Globales {

    /** Tiempo maximo (ms) de espera de la respuesta del deco a un comando */
    public static final long TIMEOUT_BLUETOOTH = 5000;

    /** Tiempo (ms) que se espera a que el deco sintonice un transponder */
    public static final long ESPERA_SINTONIA_TRANSPONDER = 2000;

    /** Canal de usuario que queda sintonizado al terminar la medicion */
    public static final int CANAL_FINAL = 1;

    /**
     * This class only holds constants and is never instantiated.
     */
    private Globales() {
    }
}
