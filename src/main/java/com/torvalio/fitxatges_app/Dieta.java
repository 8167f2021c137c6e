/*
 * Plain holder for one expense entry: date, concept and price kept as strings, plus an exported
 * flag and a photo path, both reset by the constructor.
 */
package com.torvalio.fitxatges_app;

public class Dieta {

    public String data;
    public String concepte;
    public String preu;
    public boolean exportat;
    public String path_foto;

    public Dieta(String Data, String Concepte, String Preu)
    {
        this.data = Data;
        this.preu = Preu;
        this.concepte = Concepte;
        this.exportat = false;
        this.path_foto = "";
    }

    public void setExportat(){
        this.exportat = true;
    }

    public void setFoto(String path) {this.path_foto = path; }

}
