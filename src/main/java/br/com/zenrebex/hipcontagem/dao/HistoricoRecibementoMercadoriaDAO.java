/*
 * Saves a received-goods check as history and reads that history back for one store.
 * inserirHistoricoRecibementoMercadoria writes, in one transaction, a header row in
 * historico_pedido, then one historico_item_pedido row for each item with a positive counted
 * quantity, then validity rows in historico_validade_produto under each of those items. Each row
 * is linked to its parent by the row id the parent insert returns. The two list methods read
 * visible headers newest first and attach item counts or item lists, and limparHistorico hides
 * headers by setting exibi_historico to 0, which both list queries filter out. Every method takes
 * a fresh database from DBHelper into the shared field and closes it in finally.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.HistoricoPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;
import br.com.zenrebex.hipcontagem.model.Validade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoricoRecibementoMercadoriaDAO {
    private final DBHelper dbHelper;
    private SQLiteDatabase database;

    public HistoricoRecibementoMercadoriaDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public Long inserirHistoricoRecibementoMercadoria(ProdutoRecebido produtoRecebido) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues cv = new ContentValues();

            cv.put("codigo_loja", produtoRecebido.getLoja());
            // Keeps only digits and commas, so " 101, 102/A" becomes "101,102".
            cv.put("numero", produtoRecebido.getNumerosPedidos().trim().replaceAll("[^0-9,]", ""));
            // Stored as epoch milliseconds; the list methods turn it back into a Calendar.
            cv.put("data_envio", produtoRecebido.getData_envio().getTimeInMillis());
            // 1 makes the header visible to the list queries; limparHistorico sets it to 0.
            cv.put("exibi_historico", 1);
            // The returned row id becomes the foreign key of every item row below.
            Long idHistoricoPedido = database.insertOrThrow("historico_pedido","", cv);

            for (ItemPedido itemPedido : produtoRecebido.getItemPedidos()) {
                ContentValues itemPedidoCV = new ContentValues();
                itemPedidoCV.put("id_historico_pedido", idHistoricoPedido);
                // Items with a counted quantity of zero or less get no item row and no validity
                // rows; the ContentValues built above is then just discarded.
                if (itemPedido.getQuantidadeConferida() > 0) {
                    itemPedidoCV.put("plu", itemPedido.getCodigoPlu());
                    itemPedidoCV.put("quantidade_conferida", itemPedido.getQuantidadeConferida());
                    // The item row always holds 0 here; real expiry dates live only in the
                    // validity rows.
                    itemPedidoCV.put("data_validade", 0);
                    itemPedidoCV.put("enviado", itemPedido.isEnviado());

                    // This id links the validity rows of this item.
                    Long idItepPedido = database.insertOrThrow("historico_item_pedido","", itemPedidoCV);

                    // When the date is marked as indeterminate, only the item row is stored.
                    if (itemPedido.isDataInderminada() == false) {
                        for (Validade validade : itemPedido.getValidades()) {
                            ContentValues validadeProdCV = new ContentValues();
                            validadeProdCV.put("id_historico_item_pedido", idItepPedido);
                            validadeProdCV.put("quantidade_conferida", validade.getQtdEntrada());
                            // Date.getTime() stores the expiry as epoch milliseconds.
                            validadeProdCV.put("data_validade", validade.getDataValidade().getTime());
                            validadeProdCV.put("lote", validade.getLote());
                            database.insertOrThrow("historico_validade_produto", "", validadeProdCV);
                        }
                    }
                }
            }

            // Marked successful only after every insert; if any insert throws first,
            // endTransaction in finally rolls back the header and all its items together.
            database.setTransactionSuccessful();
            return idHistoricoPedido;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Returns the visible headers of one store in descending id order, each with a count of its
     * item rows taken from a second query per header.
     */
    public List<HistoricoPedido> litarHistoricoPedidoEnviados(int loja) {
        database = dbHelper.getWritableDatabase();
        List<HistoricoPedido> historicoPedidoList;
        Calendar dataEnvio;
        try {
            Cursor c = database.rawQuery("Select * from historico_pedido where codigo_loja = ? and exibi_historico = 1 ORDER BY id_historico_pedido desc", new String[]{String.valueOf(loja)});
            historicoPedidoList = new ArrayList<HistoricoPedido>();
            if (c.moveToFirst()) {
                do {
                    dataEnvio = Calendar.getInstance();
                    dataEnvio.setTime(new Date(c.getLong(c.getColumnIndex("data_envio"))));
                    HistoricoPedido historicoPedido = new HistoricoPedido(c.getLong(c.getColumnIndex("id_historico_pedido")), c.getInt(c.getColumnIndex("codigo_loja")), dataEnvio, c.getString(c.getColumnIndex("numero")));

                    // COUNT(plu) counts the item rows with a non-null plu; since only positive
                    // quantities are saved, this is the number of items stored for the header.
                    Cursor cQuantidadeItensEnviados = database.rawQuery("Select COUNT(plu) AS qt_produto_enviados from historico_item_pedido where id_historico_pedido = ? ", new String[]{String.valueOf(historicoPedido.getIdHistoricoPedido())});

                    // An aggregate without GROUP BY yields exactly one row, so this loop runs once
                    // and sets 0 when the header has no items.
                    if (cQuantidadeItensEnviados.moveToFirst()) {
                        do {
                            historicoPedido.setQuantidadeProdutoEnviado(cQuantidadeItensEnviados.getInt(cQuantidadeItensEnviados.getColumnIndex("qt_produto_enviados")));
                        } while (cQuantidadeItensEnviados.moveToNext());
                    }

                    cQuantidadeItensEnviados.close();
                    historicoPedidoList.add(historicoPedido);
                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing here runs after both cursors are closed on the normal path, and also when
            // the query throws.
            database.close();
        }

        return historicoPedidoList;
    }

    /**
     * Fills the given HistoricoPedido's item list in place instead of returning it; its id and
     * store code must already be set.
     */
    public void listaHistoricoItensPedidosEnviados(HistoricoPedido historicoPedido) {
        database = dbHelper.getWritableDatabase();
        try {
            // Inner join with produto for the same store: an item whose plu has no produto row in
            // that store is left out of the result. Validity rows are not read.
            Cursor c = database.rawQuery("Select historico_item_pedido.*,descricao from historico_item_pedido JOIN produto on produto.plu = historico_item_pedido.plu where id_historico_pedido = ? and produto.codigo_loja= ?", new String[]{String.valueOf(historicoPedido.getIdHistoricoPedido()), String.valueOf(historicoPedido.getLoja())});

            List<ItemPedido> itemPedidoList = new ArrayList<ItemPedido>();

            if (c.moveToFirst()) {
                do {
                    // Repeats the positive-quantity filter used on insert.
                    if (c.getDouble(c.getColumnIndex("quantidade_conferida")) > 0) {
                        // ContentValues stores the boolean as 1 or 0, so the text "1" means sent.
                        ItemPedido itemPedido = new ItemPedido(c.getDouble(c.getColumnIndex("quantidade_conferida")), c.getInt(c.getColumnIndex("plu")), c.getString(c.getColumnIndex("enviado")).equals("1") ? true : false, c.getString(c.getColumnIndex("descricao")));
                        itemPedidoList.add(itemPedido);
                    }

                } while (c.moveToNext());
            }

            c.close();
            historicoPedido.setItemPedidos(itemPedidoList);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Same header query as litarHistoricoPedidoEnviados, but builds ProdutoRecebido objects and
     * loads each one's item list with one join query per header.
     */
    public List<ProdutoRecebido> litarHistoricoEnviados(int loja) {
        database = dbHelper.getWritableDatabase();
        List<ProdutoRecebido> produtoRecebidoList;
        Calendar data_envio;
        try {
            Cursor c = database.rawQuery("Select * from historico_pedido where codigo_loja = ? and exibi_historico = 1 ORDER BY id_historico_pedido desc", new String[]{String.valueOf(loja)});
            produtoRecebidoList = new ArrayList<ProdutoRecebido>();
            if (c.moveToFirst()) {
                do {

                    data_envio = Calendar.getInstance();
                    data_envio.setTime(new Date(c.getLong(c.getColumnIndex("data_envio"))));


                    ProdutoRecebido produtoRecebido = new ProdutoRecebido(c.getInt(c.getColumnIndex("codigo_loja")), data_envio, c.getString(c.getColumnIndex("numero")));

                    List<ItemPedido> itemPedidos = new ArrayList<ItemPedido>();

                    // The header id is used only to select the items; it is not passed to
                    // ProdutoRecebido.
                    Long idHistoricoPedido = c.getLong(c.getColumnIndex("id_historico_pedido"));

                    Cursor cItemPedido = database.rawQuery("Select historico_item_pedido.*,descricao from historico_item_pedido JOIN produto on produto.plu = historico_item_pedido.plu where id_historico_pedido = ? and produto.codigo_loja= ?", new String[]{String.valueOf(idHistoricoPedido), String.valueOf(produtoRecebido.getLoja())});

                    if (cItemPedido.moveToFirst()) {
                        do {
                            // Only items with a positive counted quantity are added, as on insert.
                            if (cItemPedido.getDouble(cItemPedido.getColumnIndex("quantidade_conferida")) > 0) {
                                ItemPedido itemPedido = new ItemPedido(cItemPedido.getDouble(cItemPedido.getColumnIndex("quantidade_conferida")), cItemPedido.getInt(cItemPedido.getColumnIndex("plu")), cItemPedido.getString(cItemPedido.getColumnIndex("enviado")).equals("1") ? true : false, cItemPedido.getString(cItemPedido.getColumnIndex("descricao")));
                                itemPedidos.add(itemPedido);
                            }
                        } while (cItemPedido.moveToNext());
                    }
                    cItemPedido.close();
                    produtoRecebido.setItemPedidos(itemPedidos);
                    produtoRecebidoList.add(produtoRecebido);
                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

        return produtoRecebidoList;
    }

    public void limparHistorico(int loja) {
        database = dbHelper.getWritableDatabase();

        try {
            // Only hides the records from the history; nothing is deleted
            ContentValues cv = new ContentValues();
            cv.put("exibi_historico", 0);
            // Applies to every header of the store whatever its current flag; there is no catch
            // here, so an SQLiteException reaches the caller unwrapped.
            database.update("historico_pedido", cv, "codigo_loja = ?", new String[]{String.valueOf(loja)});
        }finally {
            database.close();
        }
    }
}
