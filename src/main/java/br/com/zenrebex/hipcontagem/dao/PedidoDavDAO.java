/*
 * Stores orders in the pedido_dav table and their items in the item_pedido_dav table of a local
 * SQLite database opened through DBHelper, and reads them back. Every method except the
 * constructor opens the writable database, keeps it in the shared field and closes it in a finally
 * block, so no connection is held between calls. When one method calls another, it closes its own
 * connection before the call, because the called method opens a new one. Items are located by the
 * key id_pedido_dav, sequencia_item, numero_pedido_dav, codigo_loja and plu. Orders are located by
 * id_pedido_dav, numero_pedido_dav and codigo_loja. Deleting an item only sets its excluir_item
 * flag, while deleting an order removes its rows from both tables.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Cliente;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoDav;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedidoDavDAO {

    /**
     * Each method replaces this with the connection it opens and closes it before returning, so
     * between calls it only refers to a closed database.
     */
    private SQLiteDatabase database;
    /**
     * Created once per DAO and used by every method to get a fresh writable connection.
     */
    private final DBHelper dbHelper;

    public PedidoDavDAO(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Inserts the order header and writes the new row id back into the object, then sends each
     * item to update or insert under that id. getCliente(), getData() and getItemPedidoDavs() are
     * dereferenced, so each must be non-null or a NullPointerException is thrown. The header
     * connection is closed before the item loop, because every item method opens its own
     * connection.
     */
    public void inserirPedidoDav(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoPedido = new ContentValues();
            novoPedido.put("codigo_loja", pedidoDav.getLoja());
            novoPedido.put("numero_pedido_dav", pedidoDav.getNumeroPedidoDav());
            novoPedido.put("numero_pedido_web", pedidoDav.getNumeroPedidoWeb());
            novoPedido.put("nome_cliente", pedidoDav.getCliente().getNome());
            novoPedido.put("email_cliente", pedidoDav.getCliente().getEmail());
            novoPedido.put("fone1_cliente", pedidoDav.getCliente().getFone1());
            novoPedido.put("fone2_cliente", pedidoDav.getCliente().getFone2());
            novoPedido.put("quantidade_itens", pedidoDav.getQuantidadeItens());
            // Saved as epoch milliseconds, and listaPedidoDav rebuilds the Date from the same
            // long.
            novoPedido.put("data", pedidoDav.getData().getTime());
            // insertOrThrow throws on a constraint failure. The finally block still closes the
            // database, and the exception leaves the method before any item is written.
            long id = database.insertOrThrow("pedido_dav", "", novoPedido);
            // The returned row id becomes the order id, and every item query and update further
            // down filters on it.
            pedidoDav.setIdPedidoDav(id);
        } finally {
            database.close();
        }

        if (pedidoDav.getItemPedidoDavs().size() > 0) {
            for (ItemPedidoDav itemPedidoDav : pedidoDav.getItemPedidoDavs()) {
                // The id must be copied into each item before the existence check, because it is
                // the first column of the five-column item key.
                itemPedidoDav.setIdPedidoDav(pedidoDav.getIdPedidoDav());
                // If the item already exists, only its requested quantities are changed. Otherwise
                // the full row is inserted.
                if (existesItemPedidoDav(itemPedidoDav))
                    updateItemPedidoDav(itemPedidoDav);
                else
                    inserirItemPedidoDav(itemPedidoDav);
            }
        }
    }

    /**
     * Inserts a full item row with both the requested and the typed quantities taken from the
     * object. The caller must have set idPedidoDav and sequencia_item first, because they are part
     * of the key that the other methods match on.
     */
    public void inserirItemPedidoDav(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("id_pedido_dav", itemPedidoDav.getIdPedidoDav());
            novoItem.put("sequencia_item", itemPedidoDav.getSequenciaItem());
            novoItem.put("numero_pedido_dav", itemPedidoDav.getNumeroPedidoDav());
            novoItem.put("codigo_loja", itemPedidoDav.getLoja());
            novoItem.put("plu", itemPedidoDav.getCodigoPlu());
            novoItem.put("preco", itemPedidoDav.getValorUn());
            // ContentValues binds a Boolean as 1 or 0. That is why listaItemPedidos compares the
            // pesado column text with "1".
            novoItem.put("pesado", itemPedidoDav.isProdutoPesado());
            novoItem.put("quantidade_solicitada", itemPedidoDav.getQuantiade());
            novoItem.put("quantidade_emb_solicitada", itemPedidoDav.getQuantidadeEmbalagem());
            novoItem.put("quantidade_digitada", itemPedidoDav.getQuantiadeDigitada());
            novoItem.put("quantidade_emb_digitada", itemPedidoDav.getQuantidadeEmbalagemDigitada());

            database.insertOrThrow("item_pedido_dav", "", novoItem);

        } finally {
            database.close();
        }
    }

    /**
     * Updates only the requested quantities of the item matching the five-column key. Typed
     * quantities, price and the exclusion flag are left as they are, so separation progress
     * already recorded survives a later call.
     */
    public void updateItemPedidoDav(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("quantidade_solicitada", itemPedidoDav.getQuantiade());
            novoItem.put("quantidade_emb_solicitada", itemPedidoDav.getQuantidadeEmbalagem());


            // Same key as existesItemPedidoDav, deletarItemPedidoDav and
            // updateItemPedidoDavSeparado. When nothing matches, update changes zero rows and no
            // error is raised.
            String whereClause1 = "id_pedido_dav = ? AND sequencia_item = ? AND numero_pedido_dav = ? AND codigo_loja =?  AND plu = ? ";
            String[] whereArgs1 = new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getSequenciaItem()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()),
                    String.valueOf(itemPedidoDav.getLoja()), String.valueOf(itemPedidoDav.getCodigoPlu())};
            database.update("item_pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } finally {
            database.close();
        }
    }

    /**
     * Sets the item's sequence to one more than the highest sequencia_item already stored for its
     * order, ignoring plu. For example, if the stored sequences are 1, 2 and 5, the DESC LIMIT 1
     * query returns 5 and the item gets 6. If the order has no items, the cursor is empty and the
     * sequence keeps the value it had.
     */
    private void pegaSequenciaItem(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();
        try {

            Cursor cursor2 = database.rawQuery("SELECT sequencia_item from item_pedido_dav WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ORDER BY sequencia_item DESC LIMIT 1 ",
                    new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()), String.valueOf(itemPedidoDav.getLoja())
                    });


            // LIMIT 1 means this loop runs at most once.
            if (cursor2.moveToFirst()) {
                do
                    itemPedidoDav.setSequenciaItem(cursor2.getInt(cursor2.getColumnIndex("sequencia_item")) + 1);
                while (cursor2.moveToNext());
            }
            cursor2.close();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Returns true when at least one row matches the five-column item key, and false otherwise. A
     * SQLiteException is rethrown wrapped in a RuntimeException.
     */
    public boolean existesItemPedidoDav(ItemPedidoDav itemPedidoDav) {
        boolean existe = false;
        database = dbHelper.getWritableDatabase();
        try {

            Cursor cursor2 = database.rawQuery("SELECT * from item_pedido_dav WHERE id_pedido_dav = ? AND sequencia_item = ? AND numero_pedido_dav = ? AND codigo_loja =?  AND plu = ? ",
                    new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getSequenciaItem()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()),
                            String.valueOf(itemPedidoDav.getLoja()), String.valueOf(itemPedidoDav.getCodigoPlu())
                    });

            if (cursor2.getCount() != 0)
                existe = true;
            cursor2.close();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

        return existe;
    }

    /**
     * Looks an order up by store and order number only, not by id. As a side effect it copies the
     * matching row's id_pedido_dav into the object, so later item queries can use it. If several
     * rows match, the id from the last row read is the one kept.
     */
    public boolean existesPedidoDav(PedidoDav pedidoDav) {
        boolean existe = false;
        database = dbHelper.getWritableDatabase();
        try {

            Cursor cursor2 = database.rawQuery("SELECT * from pedido_dav WHERE codigo_loja = ? AND numero_pedido_dav = ?",
                    new String[]{
                            String.valueOf(pedidoDav.getLoja()), String.valueOf(pedidoDav.getNumeroPedidoDav())
                    });
            if (cursor2.moveToFirst()) {
                do
                    pedidoDav.setIdPedidoDav(cursor2.getLong(cursor2.getColumnIndex("id_pedido_dav")));
                while (cursor2.moveToNext());
            }

            // The same cursor decides the return value: any matching row gives true.
            if (cursor2.getCount() != 0)
                existe = true;
            cursor2.close();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return existe;
    }

    /**
     * Despite taking an item, this sums over every item of that item's order. The sum adds
     * quantidade_digitada × quantidade_emb_digitada for each row, plus 1 for each row flagged
     * excluir_item. For example, a row with 2.5 × 2 and an excluded row with 0 × 1 give 5 + 1 = 6.
     * A result above zero means separation has started.
     */
    public double verificarSeparacaoIniciada(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        double  separacaoiniciada = 0.0;
        try {
            Cursor cursor2 = database.rawQuery("SELECT * from item_pedido_dav WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ",
                    new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()), String.valueOf(itemPedidoDav.getLoja())});


            if (cursor2.moveToFirst()) {
                do {
                    separacaoiniciada += (cursor2.getDouble(cursor2.getColumnIndex("quantidade_digitada")) *
                            cursor2.getInt(cursor2.getColumnIndex("quantidade_emb_digitada")));
                    // Excluded items count as progress even with no typed quantity, so excluding
                    // one item on its own is enough to make the total positive.
                    if (cursor2.getInt(cursor2.getColumnIndex("excluir_item")) != 0)
                        separacaoiniciada += 1.0;

                } while (cursor2.moveToNext());
            }
            cursor2.close();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return separacaoiniciada;
    }

    /**
     * Uses the same sum as the item overload, but over the order's own key, and also stores on the
     * order whether the total is above zero.
     */
    public double verificarSeparacaoIniciada(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();

        double  separacaoiniciada = 0.0;

        try {
            Cursor cursor2 = database.rawQuery("SELECT * from item_pedido_dav WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ",
                    new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())});


            if (cursor2.moveToFirst()) {
                do {

                    separacaoiniciada += (cursor2.getDouble(cursor2.getColumnIndex("quantidade_digitada")) *
                            cursor2.getInt(cursor2.getColumnIndex("quantidade_emb_digitada")));
                    if (cursor2.getInt(cursor2.getColumnIndex("excluir_item")) != 0)
                        separacaoiniciada += 1.0;

                } while (cursor2.moveToNext());
            }
            // Zero, meaning nothing typed and nothing excluded, leaves the flag false.
            pedidoDav.setSeparacaoiniciada( separacaoiniciada > 0);

            cursor2.close();

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return separacaoiniciada;
    }

    /**
     * Deletes the order header and all of its item rows, matching both tables on the same
     * three-column key and using a single connection.
     */
    public void deletarPedidoDav(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            database.delete(
                    "pedido_dav",
                    "id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ",
                    new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())}
            );
            database.delete(
                    "item_pedido_dav",
                    "id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ",
                    new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())}
            );
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes every order and every item belonging to the store, for example before reloading that
     * store's data.
     */
    public void deletarPedidoDav(int codloja) {
        database = dbHelper.getWritableDatabase();

        try {
            database.delete(
                    "pedido_dav",
                    "codigo_loja = ? ",
                    new String[]{String.valueOf(codloja)}
            );
            database.delete(
                    "item_pedido_dav",
                    "codigo_loja = ? ",
                    new String[]{String.valueOf(codloja)}
            );
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Soft delete: the row stays in the table with excluir_item set to 1. listaItemPedidos still
     * returns it with the flag, verificarSeparacaoIniciada counts it as 1, and
     * pegarQuantidadeItens leaves it out.
     */
    public void deletarItemPedidoDav(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("excluir_item", 1);


            String whereClause1 = "id_pedido_dav = ? AND sequencia_item = ? AND numero_pedido_dav = ? AND codigo_loja =?  AND plu = ? ";
            String[] whereArgs1 = new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getSequenciaItem()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()),
                    String.valueOf(itemPedidoDav.getLoja()), String.valueOf(itemPedidoDav.getCodigoPlu())};
            database.update("item_pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Adds an item that was not part of the original request, so its requested quantities are
     * stored as 0 and only the typed ones are kept. A sequence of 0 is replaced first by the next
     * free one. That lookup opens and closes its own connection, which is why it runs before this
     * method opens the database.
     */
    public void inserirNovoItemPedidoDav(ItemPedidoDav itemPedidoDav) {
        //inserir na aba itens da dav
        if (itemPedidoDav.getSequenciaItem() == 0) pegaSequenciaItem(itemPedidoDav);
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("id_pedido_dav", itemPedidoDav.getIdPedidoDav());
            novoItem.put("sequencia_item", itemPedidoDav.getSequenciaItem());
            novoItem.put("numero_pedido_dav", itemPedidoDav.getNumeroPedidoDav());
            novoItem.put("codigo_loja", itemPedidoDav.getLoja());
            novoItem.put("plu", itemPedidoDav.getCodigoPlu());
            novoItem.put("preco", itemPedidoDav.getValorUn());
            novoItem.put("pesado", itemPedidoDav.isProdutoPesado());
            // A zero requested quantity is what tells an added item apart from one that came with
            // the order.
            novoItem.put("quantidade_solicitada", 0);
            novoItem.put("quantidade_emb_solicitada", 0);
            novoItem.put("quantidade_digitada", itemPedidoDav.getQuantiadeDigitada());
            novoItem.put("quantidade_emb_digitada", itemPedidoDav.getQuantidadeEmbalagemDigitada());

            database.insertOrThrow("item_pedido_dav", "", novoItem);
        } finally {
            database.close();
        }
    }

    /**
     * Records separation by writing only the typed quantities of the item matching the five-column
     * key. Requested quantities and the exclusion flag are left unchanged.
     */
    public void updateItemPedidoDavSeparado(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("quantidade_digitada", itemPedidoDav.getQuantiadeDigitada());
            novoItem.put("quantidade_emb_digitada", itemPedidoDav.getQuantidadeEmbalagemDigitada());


            String whereClause1 = "id_pedido_dav = ? AND sequencia_item = ? AND numero_pedido_dav = ? AND codigo_loja =?  AND plu = ? ";
            String[] whereArgs1 = new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()), String.valueOf(itemPedidoDav.getSequenciaItem()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()),
                    String.valueOf(itemPedidoDav.getLoja()), String.valueOf(itemPedidoDav.getCodigoPlu())};
            database.update("item_pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } finally {
            database.close();
        }
    }

    /**
     * Writes only quantidade_itens. pegarQuantidadeItens computes that value from the stored items
     * without saving it.
     */
    public void updatePedidoDav(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("quantidade_itens", pedidoDav.getQuantidadeItens());
            String whereClause1 = "id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ";
            String[] whereArgs1 = new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())};
            database.update("pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } finally {
            database.close();
        }
    }

    /**
     * Returns every order of the store, each with its client, numbers, stored item count, date and
     * a separation-started flag. The flag comes from a second query per order that uses the same
     * sum as verificarSeparacaoIniciada. Each order's item list is left empty for listaItemPedidos
     * to fill. If the store has no orders, the result is an empty list.
     */
    public List<PedidoDav> listaPedidoDav(int codigo_loja) {
        // The local variable and the field are given the same connection, so the finally block
        // closes it either way.
        SQLiteDatabase database = this.database = dbHelper.getWritableDatabase();
        PedidoDav pedidoDav;
        List<PedidoDav> pedidoDavs;

        try {
            Cursor ccCursor = database.rawQuery("SELECT pedido_dav.*," +
                    "(SELECT COUNT(*) FROM item_pedido_dav " +
                    " WHERE item_pedido_dav.id_pedido_dav = pedido_dav.id_pedido_dav " +
                    "       AND item_pedido_dav.numero_pedido_dav = pedido_dav.numero_pedido_dav " +
                    "       AND item_pedido_dav.codigo_loja = pedido_dav.codigo_loja) AS quantidadeItens " +
                    "from pedido_dav WHERE codigo_loja = ?",
                    new String[]{String.valueOf(codigo_loja)});

            pedidoDavs = new ArrayList<>();

            if (ccCursor.moveToFirst()) {
                double separacaoInicidada;
                do {
                    pedidoDav = new PedidoDav();
                    separacaoInicidada = 0.0;
                    pedidoDav.setIdPedidoDav(ccCursor.getLong(ccCursor.getColumnIndex("id_pedido_dav")));
                    pedidoDav.setCliente(new Cliente(ccCursor.getString(ccCursor.getColumnIndex("nome_cliente")),
                            ccCursor.getString(ccCursor.getColumnIndex("email_cliente")),
                            ccCursor.getString(ccCursor.getColumnIndex("fone1_cliente")),
                            ccCursor.getString(ccCursor.getColumnIndex("fone2_cliente"))));

                    pedidoDav.setLoja(ccCursor.getInt(ccCursor.getColumnIndex("codigo_loja")));
                    pedidoDav.setNumeroPedidoWeb(ccCursor.getInt(ccCursor.getColumnIndex("numero_pedido_web")));
                    pedidoDav.setNumeroPedidoDav(ccCursor.getInt(ccCursor.getColumnIndex("numero_pedido_dav")));
                    // The item count shown comes from the stored quantidade_itens column, which
                    // updatePedidoDav maintains.
                    pedidoDav.setQuantidadeItens(ccCursor.getInt(ccCursor.getColumnIndex("quantidade_itens")));
                    pedidoDav.setData(new Date(ccCursor.getLong(ccCursor.getColumnIndex("data"))));

                    // Runs one extra query per order on the same connection, so there is no need
                    // to open it again inside the loop.
                    Cursor cursor2 = database.rawQuery("SELECT * from item_pedido_dav WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja = ? ",
                            new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())});

                    if (cursor2.moveToFirst()) {
                        do {
                            separacaoInicidada += (cursor2.getDouble(cursor2.getColumnIndex("quantidade_digitada")) *
                                    cursor2.getInt(cursor2.getColumnIndex("quantidade_emb_digitada")));
                            if (cursor2.getInt(cursor2.getColumnIndex("excluir_item")) != 0)
                                separacaoInicidada += 1.0;

                        } while (cursor2.moveToNext());
                    }
                    pedidoDav.setSeparacaoiniciada(separacaoInicidada > 0);

                    cursor2.close();

                    // A fresh empty list lets listaItemPedidos add items without a null check.
                    pedidoDav.setItemPedidoDavs(new ArrayList<ItemPedidoDav>());
                    pedidoDavs.add(pedidoDav);
                } while (ccCursor.moveToNext());
            }
            ccCursor.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

        return pedidoDavs;
    }

    /**
     * Appends the order's items to the list already on the object instead of replacing it. Because
     * of the INNER JOIN on produto by plu and store, items without a matching product row are left
     * out. Each item's barcode is the one with the latest data_alteracao, or 0 when none exists.
     */
    public void listaItemPedidos(PedidoDav pedidoDav) {
        ItemPedidoDav itemPedidoDav;
        database = dbHelper.getWritableDatabase();

        try {
            Cursor cicursor = database.rawQuery("SELECT item_pedido_dav.*, produto.descricao AS descricao, vend_uni, " +
                    "  ifnull((SELECT cod_barra FROM codigo_barras " +
                    "       WHERE codigo_barras.plu = item_pedido_dav.plu " +
                    "           ORDER BY data_alteracao DESC LIMIT 1 ), 0) AS cod_barra " +
                    "   FROM item_pedido_dav " +
                    "       INNER JOIN " +
                    "       produto ON item_pedido_dav.plu = produto.plu AND " +
                    "                   item_pedido_dav.codigo_loja = produto.codigo_loja " +
                    "WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND item_pedido_dav.codigo_loja = ? " +
                    ""
                    , new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()),
                            String.valueOf(pedidoDav.getLoja())
                    });

            if (cicursor.moveToFirst()) {
                do {
                    // The argument built from quantidade_digitada × quantidade_emb_digitada is
                    // true once any quantity has been typed for the item. getString returns null
                    // for a NULL pesado or vend_uni column, and calling equals on null would then
                    // throw a NullPointerException.
                    itemPedidoDav = new ItemPedidoDav(pedidoDav.getLoja(),
                            cicursor.getInt(cicursor.getColumnIndex("plu")),
                            cicursor.getInt(cicursor.getColumnIndex("quantidade_emb_solicitada")),
                            cicursor.getLong(cicursor.getColumnIndex("cod_barra")),
                            cicursor.getDouble(cicursor.getColumnIndex("preco")),
                            cicursor.getString(cicursor.getColumnIndex("descricao")),
                            cicursor.getLong(cicursor.getColumnIndex("id_pedido_dav")),
                            cicursor.getInt(cicursor.getColumnIndex("sequencia_item")),
                            cicursor.getInt(cicursor.getColumnIndex("numero_pedido_dav")),
                            cicursor.getInt(cicursor.getColumnIndex("quantidade_emb_digitada")),
                            cicursor.getDouble(cicursor.getColumnIndex("quantidade_digitada")),
                            cicursor.getDouble(cicursor.getColumnIndex("quantidade_solicitada")),
                            ((cicursor.getDouble(cicursor.getColumnIndex("quantidade_digitada")) *
                                    cicursor.getInt(cicursor.getColumnIndex("quantidade_emb_digitada"))) > 0),
                            cicursor.getString(cicursor.getColumnIndex("pesado")).equals("1"),
                            cicursor.getString(cicursor.getColumnIndex("vend_uni")).equals("1"),
                            cicursor.getInt(cicursor.getColumnIndex("excluir_item")) != 0);
                    pedidoDav.getItemPedidoDavs().add(itemPedidoDav);
                } while (cicursor.moveToNext());
            }
            cicursor.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Resets the typed quantities of every item in the order. Exclusion flags are kept, so
     * verificarSeparacaoIniciada can still return a positive total afterwards.
     */
    public void zerarItemPedidoQtd(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("quantidade_digitada", 0);
            novoItem.put("quantidade_emb_digitada", 0);

            String whereClause1 = "id_pedido_dav = ? AND numero_pedido_dav = ? AND codigo_loja =?  ";
            String[] whereArgs1 = new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())};
            database.update("item_pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Matches on four columns, without plu, so every row of the order with this sequence number is
     * reset.
     */
    public void zerarItemPedidoQtd(ItemPedidoDav itemPedidoDav) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues novoItem = new ContentValues();
            novoItem.put("quantidade_digitada", 0);
            novoItem.put("quantidade_emb_digitada", 0);

            String whereClause1 = "id_pedido_dav = ? AND sequencia_item = ? AND numero_pedido_dav = ? AND codigo_loja =?  ";
            String[] whereArgs1 = new String[]{String.valueOf(itemPedidoDav.getIdPedidoDav()),
                    String.valueOf(itemPedidoDav.getSequenciaItem()), String.valueOf(itemPedidoDav.getNumeroPedidoDav()),
                    String.valueOf(itemPedidoDav.getLoja())};
            database.update("item_pedido_dav",
                    novoItem,
                    whereClause1,
                    whereArgs1);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Counts the order's items whose excluir_item is 0 and stores the count on the object without
     * writing it to the database. COUNT(*) always returns exactly one row, so the result is 0 for
     * an order with no items.
     */
    public void pegarQuantidadeItens(PedidoDav pedidoDav) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor2 = database.rawQuery("SELECT COUNT(*) AS quantidadeItens FROM item_pedido_dav " +
                    " WHERE id_pedido_dav = ? AND numero_pedido_dav = ? AND item_pedido_dav.codigo_loja = ? AND excluir_item = 0",
                    new String[]{String.valueOf(pedidoDav.getIdPedidoDav()), String.valueOf(pedidoDav.getNumeroPedidoDav()), String.valueOf(pedidoDav.getLoja())
                    });

            if (cursor2.moveToFirst()) {
                do
                    pedidoDav.setQuantidadeItens(cursor2.getInt(cursor2.getColumnIndex("quantidadeItens")));
                while (cursor2.moveToNext());
            }
            cursor2.close();


        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
