package com.torvalio.fitxatges_app.Model;

/**
 * One row of the month list: entry day and time, exit day and time, and its hours as text.
 */
public class ItemLlistarWebservice {
    /**
     * Same long type as ItemFitxatge.Id.
     */
    private long id;
    private String dia = "";
    /**
     * Kept apart from dia so that an interval ending on another day shows both days.
     */
    private String diaSortida = "";
    /**
     * Text fields start as "" so that getters return "" and not null until a value is set.
     */
    private String entrada = "";
    private String sortida = "";
    private String total = "";

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getDia() { return dia; }
    public void setDia(String dia) { this.dia = dia; }
    public String getDiaSortida() { return diaSortida; }
    public void setDiaSortida(String diaSortida) { this.diaSortida = diaSortida; }
    public String getEntrada() { return entrada; }
    public void setEntrada(String entrada) { this.entrada = entrada; }
    public String getSortida() { return sortida; }
    public void setSortida(String sortida) { this.sortida = sortida; }
    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }
}
