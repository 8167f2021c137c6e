/*
 * Holds one entry of the holidays list, filled field by field through setters. Text fields start
 * empty rather than null, and the numbers and flag start at 0 and false until set.
 */
package com.torvalio.fitxatges_app.Model;

/**
 * One holiday or permit request: its dates, days, type name and state (0 pending, 1 accepted,
 * 2 denied).
 */
public class ItemLlistarVacances {
    private int id;
    private int idEntitat;
    private String dataInici = "";
    private String dataFi = "";
    /**
     * The number of days is kept as text, not as a number, so no arithmetic is done on it here.
     */
    private String total = "";
    private String tipusNom = "";
    private int acceptat;
    /**
     * Tells a holiday (true) from another permit type (false). Its getter is named getEsVacanca,
     * not isEsVacanca.
     */
    private boolean esVacanca;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getIdEntitat() { return idEntitat; }
    public void setIdEntitat(int idEntitat) { this.idEntitat = idEntitat; }
    public String getDataInici() { return dataInici; }
    public void setDataInici(String dataInici) { this.dataInici = dataInici; }
    public String getDataFi() { return dataFi; }
    public void setDataFi(String dataFi) { this.dataFi = dataFi; }
    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }
    public String getTipusNom() { return tipusNom; }
    public void setTipusNom(String tipusNom) { this.tipusNom = tipusNom; }
    public int getAcceptat() { return acceptat; }
    public void setAcceptat(int acceptat) { this.acceptat = acceptat; }
    public boolean getEsVacanca() { return esVacanca; }
    public void setEsVacanca(boolean esVacanca) { this.esVacanca = esVacanca; }
}
