package com.quasalix.vencafesa;

import java.io.Serializable;

/**
 * One of the user's cards. Serializable so it can travel whole as the "dispositivo" extra.
 */
public class Dispositivo implements Serializable {
    private int id;
    private String nameDispositivo;
    private boolean activo;
    private boolean is_current;

    public Dispositivo(int id, String nameDispositivo, boolean activo, boolean is_current) {
        this.id = id;
        this.nameDispositivo = nameDispositivo;
        this.activo = activo;
        this.is_current = is_current;
    }

    public int getId() {
        return id;
    }

    public String getNameDispositivo() {
        return nameDispositivo;
    }

    public boolean getActivo() {
        return activo;
    }

    /**
     * True for the card whose tag is this phone's own.
     */
    public boolean getIs_current() {
        return is_current;
    }
}
