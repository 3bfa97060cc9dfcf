package br.com.zenrebex.hipcontagem.dao;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's database file to the app's external files folder, where it can be taken off
 * the device.
 */
public class BackupDAO {

    private final Context context;

    public BackupDAO(Context context) {
        this.context = context;
    }

    /**
     * True once the copy is written; a missing database or a failed copy throws.
     */
    public boolean exportDB() throws IOException {
        File origem = context.getDatabasePath("hipcontagem.db");
        File destino = new File(context.getExternalFilesDir(null), "hipcontagem.db");
        try (InputStream entrada = new FileInputStream(origem);
             OutputStream saida = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
            }
        }
        return true;
    }
}
