/*
 * Stores one news item entirely as strings, including its flags and images. It is Serializable, so
 * Noticias can hand it to DetailNoticia as an Intent extra, and Gson can cache the whole list as
 * JSON. NoticiaArrayAdapter reads the description and the image to draw each row.
 */
package com.quasalix.vencafesa;

import java.io.Serializable;

public class Noticia implements Serializable{
    private  String txtNoticia;
    /**
     * Holds Base64 image data, or the literal "noPhoto" when the server sent no image;
     * NoticiaArrayAdapter checks for that marker before decoding.
     */
    private String imgNoticia;
    /**
     * Acts as the item's identity: Noticias replaces a cached item whose codigo equals an incoming
     * one instead of adding a duplicate.
     */
    private String codigo;
    private String destacado;
    private String fecha;
    private String descripcion;
    /**
     * Uses the same "noPhoto" marker as imgNoticia when no second image arrives.
     */
    private String imgDestacada;
    private String activa;
    private String encuesta;

    /**
     * The parameter order must match the call in Noticias.onPostExecute, because all nine values
     * are strings and a swap would not be caught by the compiler.
     */
    public Noticia(String txtNoticia, String imgNoticia, String codigo, String destacado, String fecha, String descripcion, String imgDestacada, String activa, String encuesta){
        this.txtNoticia = txtNoticia;
        this.imgNoticia = imgNoticia;
        this.codigo = codigo;
        this.destacado = destacado;
        this.fecha = fecha;
        this.descripcion = descripcion;
        this.imgDestacada = imgDestacada;
        this.activa = activa;
        this.encuesta = encuesta;

    }


    public String getActiva() {
        return activa;
    }

    public void setActiva(String activa) {
        this.activa = activa;
    }

    public  String getTxtNoticia() {
        return txtNoticia;
    }

    public void setTxtNoticia( String txtNoticia) {
        this.txtNoticia = txtNoticia;
    }

    public String getImgNoticia() {
        return imgNoticia;
    }

    public void setImgNoticia(String imgNoticia) {
        this.imgNoticia = imgNoticia;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDestacado() {
        return destacado;
    }

    public void setDestacado(String destacado) {
        this.destacado = destacado;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getImgDestacada() {
        return imgDestacada;
    }

    public void setImgDestacada(String imgDestacada) {
        this.imgDestacada = imgDestacada;
    }

    public String getEncuesta() {
        return encuesta;
    }

    public void setEncuesta(String encuesta) {
        this.encuesta = encuesta;
    }
}
