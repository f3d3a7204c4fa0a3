/*
 * Holds one movement record as four plain strings that MovimientoArrayAdapter shows in a list row;
 * being Serializable, it can be put into an Intent extra.
 */
package com.quasalix.vencafesa;

import java.io.Serializable;

public class Movimiento implements Serializable{

    private String fecha;
    private String precio;
    private String producto;
    private String tagName;

    /**
     * The argument order differs from the field order: tagName comes third and producto last, so
     * callers must pass them in that order.
     */
    public Movimiento(String fecha, String precio, String tagName, String producto){
        this.fecha = fecha;
        this.precio = precio;
        this.tagName = tagName;
        this.producto = producto;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getProducto() {
        return producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
