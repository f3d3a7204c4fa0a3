package com.quasalix.vencafesa;

/**
 * A kind of incidence offered in Incidencia's spinner.
 */
public class IncidenceType {
    private int id;
    private String name;

    public IncidenceType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
