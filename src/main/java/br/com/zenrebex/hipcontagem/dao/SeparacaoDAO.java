/*
 * Stores and reads separations (the "separacao" table) and their linked orders (the
 * "pedido_selecionado_separacao" table) in the local SQLite database for one store code. Each
 * public method opens a writable database through DBHelper, runs its queries or updates and closes
 * it in finally. The shared database field therefore holds no open connection between calls.
 * Deletion reads the links first to reset the separated quantities in "item_pedido_separacao", and
 * only then removes the separation and link rows. SQLiteException is rethrown wrapped in
 * RuntimeException almost everywhere, so callers see unchecked failures.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.ConferenciaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.Separacao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SeparacaoDAO {

    private final DBHelper dbHelper;
    /**
     * Reassigned by every method, including the private helpers that excluirSeparacao and
     * excluirSeparacaoAll call, which also close it, so callers must reopen it after such a call.
     */
    private SQLiteDatabase database;

    public SeparacaoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void inseriSeparacao(Separacao s) {
        database = dbHelper.getWritableDatabase();
        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("codigo_loja", s.getCodigoLoja());
            contentValues.put("nome_separacao", s.getNomeSeparacao());
            // The creation timestamp is taken from getDataCriacaoAp if set, else getDataCriacao,
            // else getDataEnvio, and is stored as epoch milliseconds so listarSeparacao can
            // rebuild it with new Date(long).
            contentValues.put("data_criacao_separacao", s.getDataCriacaoAp() == null ? s.getDataCriacao() == null ? s.getDataEnvio().getTime() : s.getDataCriacao().getTime() :  s.getDataCriacaoAp().getTimeInMillis());
            contentValues.put("id_separacao_servico", s.getIdSeparacaoSevico());
            // Booleans are stored as 1 or 0, which is why the readers below compare the column
            // text with "1".
            contentValues.put("separacao_diverge", s.isDiverge());
            contentValues.put("conferir_separacao", s.isConferir());
            contentValues.put("recontar_separacao", s.isRecontar());
            contentValues.put("habilitado_duas_etapas", s.isHabilitaDuasEtapas());

            // A failed insert surfaces as SQLiteException from insertOrThrow and is rethrown
            // unchecked.
            database.insertOrThrow("separacao", "", contentValues);

        } catch (SQLiteException e) {

            throw new RuntimeException(e);

        } finally {
            database.close();
        }
    }


    /**
     * Returns every separation of the given store, newest local id first, or an empty list when
     * the store has none.
     */
    public List<Separacao> listarSeparacao(int loja) {
        database = dbHelper.getWritableDatabase();
        List<Separacao> separacaos;
        try {
            Cursor c = database.rawQuery("Select * from separacao where codigo_loja = ? ORDER BY id_separacao desc", new String[]{String.valueOf(loja)});
            separacaos = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    Calendar dataSeparacao = Calendar.getInstance();
                    // Converts the stored milliseconds back into a Calendar for the model.
                    dataSeparacao.setTime(new Date(c.getLong(c.getColumnIndex("data_criacao_separacao"))));
                    separacaos.add(new Separacao(c.getLong(c.getColumnIndex("id_separacao")), c.getLong(c.getColumnIndex("id_separacao_servico")), c.getInt(c.getColumnIndex("codigo_loja")), c.getString(c.getColumnIndex("nome_separacao")), dataSeparacao, c.getString(c.getColumnIndex("separacao_diverge")).equals("1"), c.getString(c.getColumnIndex("conferir_separacao")).equals("1"), c.getString(c.getColumnIndex("recontar_separacao")).equals("1"),c.getString(c.getColumnIndex("habilitado_duas_etapas")).equals("1")));
                } while (c.moveToNext());

            }
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return separacaos;
    }

    /**
     * Returns true when the given separation of its store has at least one linked order, and fills
     * the argument as a side effect. Order numbers are appended to its existing list, so a second
     * call on the same object repeats them. The destination store ends up as the value of the last
     * row read.
     */
    public Boolean existeVinculo(PedidoSelecionadaSeparacao separacao) {
        database = dbHelper.getWritableDatabase();
        try {


            Cursor c = database.rawQuery("SELECT " +
                    "pedido_selecionado_separacao.* " +
                    "FROM separacao  " +
                    "  JOIN pedido_selecionado_separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao " +
                    " where separacao.codigo_loja = ? and separacao.id_separacao =?;", new String[]{String.valueOf(separacao.getSeparacao().getCodigoLoja()), String.valueOf(separacao.getSeparacao().getIdSeparacao())});
            boolean retorno = false;
            if (c.moveToFirst()) {
                do {
                    separacao.getNumerosPedidos().add(c.getInt(c.getColumnIndex("numero_pedido")));
                    separacao.setCodigoLojaDestino(c.getInt(c.getColumnIndex("cod_loja_destino")));
                    retorno = true;
                } while (c.moveToNext());
            }
            c.close();
            return retorno;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Filters only by store code, not by separation id, so it returns true if any separation of
     * that store has a linked order.
     */
    public Boolean existeSeparacao(PedidoSelecionadaSeparacao separacao) {
        database = dbHelper.getWritableDatabase();
        boolean retorno;
        try {


            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao   JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao  where separacao.codigo_loja = ?;", new String[]{String.valueOf(separacao.getSeparacao().getCodigoLoja())});
            retorno = c.getCount() != 0;
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return retorno;
    }

    /**
     * Like the overload of existeSeparacao above, this collects the order numbers and destination
     * stores linked to every separation of the store, not only the one passed in.
     */
    public List<PedidoSeparacao> getNumeroPedidoSeparacao(PedidoSelecionadaSeparacao separacao) {
        database = dbHelper.getWritableDatabase();
        List<PedidoSeparacao> pedidos;
        try {

            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao   JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao  where separacao.codigo_loja = ?;", new String[]{String.valueOf(separacao.getSeparacao().getCodigoLoja())});
            pedidos = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    pedidos.add(new PedidoSeparacao(c.getInt(c.getColumnIndex("numero_pedido")), c.getInt(c.getColumnIndex("cod_loja_destino"))));
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return pedidos;
    }

    /**
     * Only the name is changed; the row is matched by store code and local id.
     */
    public void editarSeparacao(Separacao s) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            String what = "codigo_loja=? and id_separacao = ?";
            contentValues.put("nome_separacao", s.getNomeSeparacao());
            database.update("separacao", contentValues, what, new String[]{String.valueOf(s.getCodigoLoja()), String.valueOf(s.getIdSeparacao())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Order numbers linked to one separation; used by excluirSeparacao before the link rows are
     * deleted.
     */
    private List<Integer> getNumeroPedido(Separacao s) {
        database = dbHelper.getWritableDatabase();
        List<Integer> pedido;
        try {

            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao   JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao  where separacao.codigo_loja = ? and separacao.id_separacao = ?;", new String[]{String.valueOf(s.getCodigoLoja()), String.valueOf(s.getIdSeparacao())});
            pedido = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    pedido.add(c.getInt(c.getColumnIndex("numero_pedido")));
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return pedido;
    }

    /**
     * Writes the three status flags and the service id, matched by store and local id; name, date
     * and the two-step flag are left unchanged.
     */
    public void atualizarSeparacao(Separacao s) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            String what = "codigo_loja=? and id_separacao = ?";
            contentValues.put("separacao_diverge", s.isDiverge());
            contentValues.put("conferir_separacao", s.isConferir());
            contentValues.put("recontar_separacao", s.isRecontar());
            contentValues.put("id_separacao_servico", s.getIdSeparacaoSevico());
            database.update("separacao", contentValues, what, new String[]{String.valueOf(s.getCodigoLoja()), String.valueOf(s.getIdSeparacao())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Matches by store and service id, and copies the local id of the last matching row into the
     * argument. The inner join means a separation with no linked order is not found, and false is
     * returned.
     */
    public Boolean existeSeparacao(ConferenciaSeparacao conferenciaSeparacao) {
        database = dbHelper.getWritableDatabase();
        boolean retorno = false;
        try {


            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao   JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao  where separacao.codigo_loja = ?  " +
                    "AND separacao.id_separacao_servico = ?;", new String[]{String.valueOf(conferenciaSeparacao.getCodigoLoja()), String.valueOf(conferenciaSeparacao.getIdSeparacaoSevico())});
            if (c.moveToFirst()) {
                do {
                    conferenciaSeparacao.setIdSeparacao(c.getLong(c.getColumnIndex("id_separacao")));
                    retorno = true;
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return retorno;
    }

    /**
     * Guard for excluirSeparacao: true when the separation has at least one linked order.
     */
    private Boolean existeVinculo(Separacao separacao) {
        database = dbHelper.getWritableDatabase();
        boolean retorno;
        try {


            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao   JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao  where separacao.codigo_loja = ? and separacao.id_separacao =?;", new String[]{String.valueOf(separacao.getCodigoLoja()), String.valueOf(separacao.getIdSeparacao())});
            retorno = c.getCount() != 0;
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return retorno;
    }

    /**
     * Resets both separated quantities to 0 for the listed order numbers of a store. Callers only
     * reach it with a non-empty list, because an empty one would build "numero in()".
     */
    private void zeraItenPedido(List<Integer> pedidos, int loja) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("quantidade_separada", 0);
            contentValues.put("quantidade_embalagem_separada", 0);

            // The list text is reduced to digits and commas, e.g. [12, 34] becomes "12,34", and
            // then inlined into the IN clause; only the store code is bound as a parameter.
            database.update("item_pedido_separacao", contentValues, "codigo_loja = ? and numero in(" + pedidos.toString().replaceAll("[^0-9,]", "") + ")", new String[]{String.valueOf(loja)});

        } finally {
            database.close();
        }
    }

    /**
     * Deletes one separation and its order links after zeroing the separated item quantities of
     * those orders.
     */
    public void excluirSeparacao(Separacao s) {
        database = dbHelper.getWritableDatabase();
        try {
            if (existeVinculo(s))
                zeraItenPedido(getNumeroPedido(s), s.getCodigoLoja());
            // The helper calls above close the shared connection, so it is reopened here before
            // deleting.
            database = dbHelper.getWritableDatabase();
            // The separation row must match store, local id and service id.
            database.delete("separacao", "codigo_loja=? and id_separacao = ? and id_separacao_servico = ?", new String[]{String.valueOf(s.getCodigoLoja()), String.valueOf(s.getIdSeparacao()), String.valueOf(s.getIdSeparacaoSevico())});
            // Link rows are matched by local id alone.
            database.delete("pedido_selecionado_separacao", "id_separacao = ?", new String[]{String.valueOf(s.getIdSeparacao())});


        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Removes all separations of a store whose service id is non-zero, zeroing the item quantities
     * of their linked orders first. Only separations reached through the join are collected. If
     * none of them has a linked order, the list stays empty and nothing is deleted.
     */
    public void excluirSeparacaoAll(Integer loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor c = database.rawQuery("SELECT * FROM pedido_selecionado_separacao " +
                    "  JOIN separacao ON separacao.id_separacao = pedido_selecionado_separacao.id_separacao" +
                    "  where separacao.codigo_loja = ? and id_separacao_servico != 0;", new String[]{String.valueOf(loja)});
            // Holds one entry per link row, so a separation linked to orders 100 and 101 appears
            // twice; for separation 5 this gives s = [5, 5] and numeroPedidos = [100, 101], and
            // the repeated id is harmless in the IN clause.
            List<Long> s = new ArrayList<>();
            List<Integer> numeroPedidos = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    s.add(c.getLong(c.getColumnIndex("id_separacao")));
                    numeroPedidos.add(c.getInt(c.getColumnIndex("numero_pedido")));
                } while (c.moveToNext());
            }
            c.close();
            if (s.size() > 0) {
                zeraItenPedido(numeroPedidos, loja);
                // zeraItenPedido closed the shared connection, so it is opened again before the
                // deletes.
                database = dbHelper.getWritableDatabase();
                database.delete("separacao", "separacao.codigo_loja = ? and id_separacao_servico != 0;", new String[]{String.valueOf(loja)});
                // The id list is inlined the same way as in zeraItenPedido, e.g. [5, 7] becomes
                // "5,7".
                database.delete("pedido_selecionado_separacao", "id_separacao in(" + s.toString().replaceAll("[^0-9,]", "") + ")", null);

            }


        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Inserts a separation and one link row per order number inside one transaction. An insert
     * failure leaves the transaction without setTransactionSuccessful, so endTransaction rolls
     * back the separation row too. An empty order list commits only the separation row.
     */
    public void inseriSeparacaoPedidoVinculado(ConferenciaSeparacao conferenciaSeparacao) {
        database = dbHelper.getWritableDatabase();

        try {
            database.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("codigo_loja", conferenciaSeparacao.getCodigoLoja());
            contentValues.put("nome_separacao", conferenciaSeparacao.getNomeSeparacao());
            contentValues.put("data_criacao_separacao", conferenciaSeparacao.getDataCriacaoAp() == null ? conferenciaSeparacao.getDataCriacao() == null ? conferenciaSeparacao.getDataEnvio().getTime() : conferenciaSeparacao.getDataCriacao().getTime() :  conferenciaSeparacao.getDataCriacaoAp().getTimeInMillis());
            contentValues.put("id_separacao_servico", conferenciaSeparacao.getIdSeparacaoSevico());
            contentValues.put("separacao_diverge", conferenciaSeparacao.isDiverge());
            contentValues.put("conferir_separacao", conferenciaSeparacao.isConferir());
            contentValues.put("recontar_separacao", conferenciaSeparacao.isRecontar());
            contentValues.put("habilitado_duas_etapas", conferenciaSeparacao.isHabilitaDuasEtapas());

            // The generated row id becomes the id_separacao of every link row below.
            Long idSeparacoa = database.insertOrThrow("separacao", "", contentValues);

            // Reused across iterations: id_separacao stays fixed, while numero_pedido and
            // cod_loja_destino are overwritten for each order before its insert.
            ContentValues contentValuesDois = new ContentValues();
            contentValuesDois.put("id_separacao", idSeparacoa);
            for (Integer numeroPedido : conferenciaSeparacao.getNumerosPedidos()) {
                contentValuesDois.put("numero_pedido", numeroPedido);
                contentValuesDois.put("cod_loja_destino", conferenciaSeparacao.getCodigoLojaDestino());
                database.insertOrThrow("pedido_selecionado_separacao", "", contentValuesDois);
            }
            database.setTransactionSuccessful();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
            database.close();
        }


    }

    /**
     * Updates only the three status flags, and requires store, local id and service id to all
     * match.
     */
    public void atualizaSeparacao(ConferenciaSeparacao conferenciaSeparacao) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("separacao_diverge", conferenciaSeparacao.isDiverge());
            contentValues.put("conferir_separacao", conferenciaSeparacao.isConferir());
            contentValues.put("recontar_separacao", conferenciaSeparacao.isRecontar());
            database.update("separacao", contentValues, "codigo_loja = ? AND id_separacao = ? AND id_separacao_servico = ?", new String[]{String.valueOf(conferenciaSeparacao.getCodigoLoja()), String.valueOf(conferenciaSeparacao.getIdSeparacao()), String.valueOf(conferenciaSeparacao.getIdSeparacaoSevico())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
