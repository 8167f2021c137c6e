/*
 * SQLite helper for the local database file, which holds a table of clock records (Fitxatge) and a
 * table of monthly signatures (TreballadorFirma). Fitxatge rows are written and read through
 * ItemFitxatge: insert, update by Id, delete all, and read by worker id or by record id. Each of
 * these methods opens the database, wraps its work in a transaction, prints any SQLiteException
 * and then ends the transaction and closes the database in finally. So on failure callers get -1,
 * an empty list or a blank item, never an exception. Any version change rebuilds both tables
 * empty.
 */
package com.torvalio.fitxatges_app.Globals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvalio.fitxatges_app.Model.ItemFitxatge;

import java.util.ArrayList;

public class BD_SQLiteOpenHelper extends SQLiteOpenHelper {
    //**************** VARIABLES ***************************
    private static final int DATABASE_VERSION = 46;
    /**
     * Name of the database file the helper opens or creates.
     */
    private static final String DATABASE_NAME = "fdb";
    //********************* CONTRUCTOR *************************************************************
    public BD_SQLiteOpenHelper(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file on first
        // open, calling onCreate for a new file and onUpgrade for an older one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    //************ TAULA FITXATGE *************************
     private String SQL_CREATE_FITXATGE = "CREATE TABLE Fitxatge ( " +
            "Id INTEGER PRIMARY KEY, " +
            "IdTreballador INTEGER, " +
            "DataEntrada TEXT, " +
            "DataSortida TEXT, " +
            "ManualEntrada INTEGER, " +
            "ManualSortida INTEGER, " +
            "DataEntradaReal TEXT, " +
            "DataSortidaReal TEXT, " +
            "TotalHores REAL, " +
            "Longitud REAL, " +
            "Latitud REAL, " +
            "enPausa INTEGER, " +
            "maxPausa INTEGER, " +
            "totalPausa INTEGER)";
    //********* TAULA TREBALLADORFIRMA ***************
    private String SQL_CREATE_TREBALLADORFIRMA = "CREATE TABLE TreballadorFirma ( " +
            "Id INTEGER PRIMARY KEY, " +
            "IdTreballador INTEGER, " +
            "Mes INTEGER, " +
            "Any INTEGER, " +
            "Firma BLOB, " +
            "DataFirma TEXT)";

    //******************* CREAR BASE DE DADES ***************************************************
    @Override
    public void onCreate(SQLiteDatabase db){
        // Runs only when the database file does not exist yet.
        db.execSQL(SQL_CREATE_FITXATGE);
        db.execSQL(SQL_CREATE_TREBALLADORFIRMA);
    }
    //******************* ACTUALITZAR BASE DE DADES ********************************************
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Every upgrade drops both tables and recreates them, so all stored rows are lost whatever
        // oldVersion is; a schema change in the SQL strings reaches existing installs only if
        // DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS Fitxatge");
        db.execSQL("DROP TABLE IF EXISTS TreballadorFirma");
        db.execSQL(SQL_CREATE_FITXATGE);
        db.execSQL(SQL_CREATE_TREBALLADORFIRMA);
    }

    //************************************************************************
    //*************************** TAULA FITXATGE *****************************
    //************************************************************************
    //INSERTAR FITXATGE
    public long afegirFitxatge(ItemFitxatge itemFitxatge){
        // Stays -1 when an exception is caught; SQLiteDatabase.insert also returns -1 on an error
        // it handles itself.
        long id = -1;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        try{
            ContentValues values = new ContentValues();
            // An id of 0 means "not set": the column is left out so SQLite assigns a new rowid to
            // the INTEGER PRIMARY KEY. A nonzero id is stored as given, and an id already in use
            // makes the insert fail. SQLite matches column names without regard to case, so "id"
            // reaches Id.
            if(itemFitxatge.getId() != 0){
                values.put("id", itemFitxatge.getId());
            }
            values.put("IdTreballador", itemFitxatge.getIdtreballador());
            values.put("DataEntrada", itemFitxatge.getDataEntrada());
            values.put("DataSortida", itemFitxatge.getDataSortida());
            values.put("ManualEntrada", itemFitxatge.getManualEntrada());
            values.put("ManualSortida", itemFitxatge.getManualSortida());
            values.put("DataEntradaReal", itemFitxatge.getDataEntradaReal());
            values.put("DataSortidaReal", itemFitxatge.getDataSortidaReal());
            values.put("TotalHores", itemFitxatge.getTotalHores());
            values.put("Longitud", itemFitxatge.getLongitud());
            values.put("Latitud", itemFitxatge.getLatitud());
            values.put("enPausa", itemFitxatge.isEnPausa());
            values.put("maxPausa", itemFitxatge.getMaxPausa());
            values.put("totalPausa", itemFitxatge.getTotalPausa());
            // Returns the rowid of the new row, which equals Id.
            id = database.insert("Fitxatge", null, values);
            Log.i("Insert Fitxatge", "" + id);

            // Marks the transaction to commit; without it endTransaction rolls the insert back.
            database.setTransactionSuccessful();
        }catch (SQLiteException e){
            e.printStackTrace();

        }
        finally {
            // The database is closed after each call and reopened by the next getWritableDatabase.
            database.endTransaction();
            database.close();
        }
        return id;
    }

    // METODE PER ACTUALITZAR EL FITXATGE
    public void updateFitxatge(ItemFitxatge itemFitxatge){
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        long rest = -1;
        try{
            ContentValues values = new ContentValues();
            // Id is written with its current value, so the key does not change.
            values.put("Id", itemFitxatge.getId());
            values.put("IdTreballador", itemFitxatge.getIdtreballador());
            values.put("DataEntrada", itemFitxatge.getDataEntrada());
            values.put("DataSortida", itemFitxatge.getDataSortida());
            values.put("ManualEntrada", itemFitxatge.getManualEntrada());
            values.put("ManualSortida", itemFitxatge.getManualSortida());
            values.put("DataEntradaReal", itemFitxatge.getDataEntradaReal());
            values.put("DataSortidaReal", itemFitxatge.getDataSortidaReal());
            values.put("TotalHores", itemFitxatge.getTotalHores());
            values.put("Longitud", itemFitxatge.getLongitud());
            values.put("Latitud", itemFitxatge.getLatitud());
            // Stored as 1 or 0, matching the reads, which treat only 1 as true.
            values.put("enPausa", itemFitxatge.isEnPausa() ? 1 : 0);
            values.put("maxPausa", itemFitxatge.getMaxPausa());
            values.put("totalPausa", itemFitxatge.getTotalPausa());

            // The Id is concatenated into the WHERE clause; update returns the number of rows
            // changed, 0 when no row has that Id, and never inserts.
            rest = database.update("Fitxatge", values, "Id = "+itemFitxatge.getId(), null);
            Log.i("Update Fitxatge", "" + rest);

            database.setTransactionSuccessful();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
            database.close();
        }
    }
    // ESBORRAR TOTS ELS FITXATGES
    public void deleteFitxatges(){
        SQLiteDatabase database = getWritableDatabase();

        try{
            database.beginTransaction();
            // Removes every row for all workers; the table itself stays.
            database.execSQL("delete from Fitxatge");
            Log.i("Delete Fitxatges", "ALL");

            database.setTransactionSuccessful();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
            database.close();
        }
    }
    //LLEGIR FITXATGES PER 1 TREBALLADOR
    public ArrayList<ItemFitxatge> getFitxatgesByTreballadorID(int id_treballador){
        SQLiteDatabase database = getReadableDatabase();
        database.beginTransaction();
        ArrayList<ItemFitxatge> fitxatges = new ArrayList<>();
        ItemFitxatge fitxatge;
        String select;

        // The integer id is concatenated into the query, so no quoting is needed.
        select = "SELECT * FROM Fitxatge WHERE IdTreballador = "+id_treballador;

        try{
            Cursor cursor = database.rawQuery(select, null);
            // moveToNext starts before the first row, so the loop visits every row in turn; with
            // no rows the list stays empty.
            if(cursor.getCount()>0){
                while (cursor.moveToNext()){
                    fitxatge = new ItemFitxatge();
                    // Columns are found by name, so the order of columns in SQL_CREATE_FITXATGE
                    // does not matter here.
                    fitxatge.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                    fitxatge.setIdtreballador(cursor.getInt(cursor.getColumnIndex("IdTreballador")));
                    fitxatge.setDataEntrada(cursor.getString(cursor.getColumnIndex("DataEntrada")));
                    fitxatge.setDataSortida(cursor.getString(cursor.getColumnIndex("DataSortida")));
                    fitxatge.setManualEntrada(cursor.getInt(cursor.getColumnIndex("ManualEntrada")));
                    fitxatge.setManualSortida(cursor.getInt(cursor.getColumnIndex("ManualSortida")));
                    fitxatge.setDataEntradaReal(cursor.getString(cursor.getColumnIndex("DataEntradaReal")));
                    fitxatge.setTotalHores(cursor.getDouble(cursor.getColumnIndex("TotalHores")));
                    fitxatge.setDataSortidaReal(cursor.getString(cursor.getColumnIndex("DataSortidaReal")));
                    fitxatge.setLongitud(cursor.getDouble(cursor.getColumnIndex("Longitud")));
                    fitxatge.setLatitud(cursor.getDouble(cursor.getColumnIndex("Latitud")));
                    // Only a stored 1 reads back as true; any other value is false.
                    fitxatge.setEnPausa(cursor.getInt(cursor.getColumnIndex("enPausa")) == 1);
                    fitxatge.setMaxPausa(cursor.getInt(cursor.getColumnIndex("maxPausa")));
                    fitxatge.setTotalPausa(cursor.getInt(cursor.getColumnIndex("totalPausa")));
                    fitxatges.add(fitxatge);
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            database.endTransaction();
            database.close();
        }
        // Empty when no row matches or the query failed.
        return fitxatges;
    }

    /**
     * Id is the primary key, so at most one row matches.
     */
    public ItemFitxatge getFitxatgeByID(int id_fichaje){
        SQLiteDatabase database = getReadableDatabase();
        database.beginTransaction();
        // Created before the query and returned unchanged when no row matches, so a missing record
        // comes back as an empty item rather than null.
        ItemFitxatge fitxatge = new ItemFitxatge();
        String select = "SELECT * FROM Fitxatge WHERE Id = "+id_fichaje;

        try{
            Cursor cursor = database.rawQuery(select, null);

            if(cursor.getCount() > 0) {
                // Needed because a new cursor sits before the first row.
                cursor.moveToFirst();
                fitxatge.setId(cursor.getInt(cursor.getColumnIndex("Id")));
                fitxatge.setIdtreballador(cursor.getInt(cursor.getColumnIndex("IdTreballador")));
                fitxatge.setDataEntrada(cursor.getString(cursor.getColumnIndex("DataEntrada")));
                fitxatge.setDataSortida(cursor.getString(cursor.getColumnIndex("DataSortida")));
                fitxatge.setManualEntrada(cursor.getInt(cursor.getColumnIndex("ManualEntrada")));
                fitxatge.setManualSortida(cursor.getInt(cursor.getColumnIndex("ManualSortida")));
                fitxatge.setDataEntradaReal(cursor.getString(cursor.getColumnIndex("DataEntradaReal")));
                fitxatge.setDataSortidaReal(cursor.getString(cursor.getColumnIndex("DataSortidaReal")));
                fitxatge.setTotalHores(cursor.getDouble(cursor.getColumnIndex("TotalHores")));
                fitxatge.setLongitud(cursor.getDouble(cursor.getColumnIndex("Longitud")));
                fitxatge.setLatitud(cursor.getDouble(cursor.getColumnIndex("Latitud")));
                fitxatge.setEnPausa(cursor.getInt(cursor.getColumnIndex("enPausa")) == 1);
                fitxatge.setMaxPausa(cursor.getInt(cursor.getColumnIndex("maxPausa")));
                fitxatge.setTotalPausa(cursor.getInt(cursor.getColumnIndex("totalPausa")));
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        finally {
            database.endTransaction();
            database.close();
        }
        return fitxatge;
    }
}
