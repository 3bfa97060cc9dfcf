/*
 * Stores store-to-store separation orders, their product lines and the catalogue rows those lines
 * need, in a local SQLite database reached through DBHelper, and reads them back into the model
 * objects. Order headers are written first. Item lines come next, and they also add a minimal
 * produto row for any plu the store lacks; item listings join on produto, so those rows are what
 * let a line appear. A PedidoSelecionadaSeparacao carries the chosen order numbers, store and
 * destination into the listing methods, which fill its order list and item list in place. Counting
 * then updates separated and checked quantities per line, keyed by store, destination, order
 * number and plu, and every method opens the database on entry and closes it before returning.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedidoSeparacaoDAO {

    /**
     * Single helper kept for the object's whole life; every method obtains its database handle
     * from it.
     */
    private final DBHelper dbHelper;
    /**
     * Handle shared by every method. Each method reassigns it on entry and closes it, and the
     * private existence checks and helpers called from inside loops do the same, so a caller must
     * fetch it again after such a call before writing.
     */
    private SQLiteDatabase database;

    public PedidoSeparacaoDAO(final Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Inserts every header in one transaction, writing codigo_loja as the owning store on each
     * row. If any insert throws, setTransactionSuccessful is never reached and endTransaction
     * rolls back the whole batch, so nothing from the list is kept. An empty list commits no rows.
     */
    public void inserirPedido(List<PedidoSeparacao> pedidoSeparacaoList, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues contentValues;
            for (PedidoSeparacao p : pedidoSeparacaoList) {
                contentValues = new ContentValues();
                contentValues.put("codigo_loja", codigo_loja);
                contentValues.put("numero", p.getNumero());
                contentValues.put("nome_loja_destino", p.getNomeLojaDestino());
                contentValues.put("cod_loja_origem", p.getCodigoLojaOrigem());
                contentValues.put("cod_loja_destino", p.getCodigoLojaDestino());
                // Dates are stored as epoch milliseconds, so both getDataEntrega and
                // getDataEmissao must be non-null here; the readers rebuild them with new
                // Date(long).
                contentValues.put("data_entrega", p.getDataEntrega().getTime());
                contentValues.put("data_emissao", p.getDataEmissao().getTime());
                // insertOrThrow raises an SQLException on a constraint failure instead of
                // returning -1 as insert would, and that exception is what triggers the rollback.
                database.insertOrThrow("pedido_separacao", "", contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Returns every header of the store as new objects, in the order SQLite yields them, and an
     * empty list when the store has none. An SQLiteException is rethrown unchecked, and the
     * database is closed in all cases.
     */
    public List<PedidoSeparacao> listaPedido(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from pedido_separacao where codigo_loja = ?",
                    new String[] {String.valueOf(codigo_loja)});
            List<PedidoSeparacao> separacaoList = new ArrayList<>();
            PedidoSeparacao pedidoSeparacao;
            // moveToFirst is false on an empty result, which skips the do-while; without this
            // check the first getInt would read from an invalid cursor position.
            if (cursor.moveToFirst()) {
                do {
                    pedidoSeparacao = new PedidoSeparacao();
                    pedidoSeparacao.setNumero(cursor.getInt(cursor.getColumnIndex("numero")));
                    pedidoSeparacao.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
                    pedidoSeparacao.setNomeLojaDestino(cursor.getString(cursor.getColumnIndex("nome_loja_destino")));
                    pedidoSeparacao.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
                    pedidoSeparacao.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("cod_loja_destino")));

                    pedidoSeparacao.setDataEmissao(new Date(cursor.getLong(cursor.getColumnIndex("data_emissao"))));
                    pedidoSeparacao.setDataEntrega(new Date(cursor.getLong(cursor.getColumnIndex("data_entrega"))));
                    separacaoList.add(pedidoSeparacao);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return separacaoList;
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Writes item lines for one store and destination. A line is inserted when its four-part key
     * (store, destination, order number, plu) is absent; otherwise only quantidade_solicitada is
     * changed, so separated and checked counts already on an existing line survive a reload. New
     * lines start with every separated and checked count at zero. When isAtualizadados is false,
     * the list objects are also given their description and address from produto and a zero
     * separated-package count, so the caller can show them without a new query.
     */
    public void inserirItemPedido(List<ProdutoSeparacao> produtoSeparacaoList, int codigo_loja, int cod_loja_destino, boolean isAtualizadados) {
        try {
            ContentValues contentValues;
            for (ProdutoSeparacao p : produtoSeparacaoList) {
                contentValues = new ContentValues();
                contentValues.put("codigo_loja", codigo_loja);
                contentValues.put("cod_loja_destino", cod_loja_destino);
                contentValues.put("numero", p.getNumeroPedido());
                contentValues.put("plu", p.getCodigoPlu());
                contentValues.put("TipoProduto", p.getTipoProduto());
                contentValues.put("quantidade_estoque", p.getQuantidadeEstoque());
                contentValues.put("quantidade_conferida", 0);
                contentValues.put("quantidade_embalagem_conferida", 0);

                //quantidade separada
                contentValues.put("quantidade_separada", 0);
                contentValues.put("quantidade_embalagem_separada", 0);
                contentValues.put("quantidade_embalagem", p.getQuantidadeEmbalagem());
                contentValues.put("quantidade_solicitada", p.getQuantidadeSolicitada());

                // naoExisteItemPedido returns true when the row is absent, so this branch inserts and
                // the else branch updates.
                if (naoExisteItemPedido(codigo_loja, cod_loja_destino, p.getNumeroPedido(), p.getCodigoPlu())) {
                    // The existence check just closed the shared handle, so it is opened again for
                    // the insert.
                    database = dbHelper.getWritableDatabase();
                    database.insertOrThrow("item_pedido_separacao", "", contentValues);
                    database.close();
                } else {
                    atualizaItemPedido(codigo_loja, cod_loja_destino, p);
                }
                //insere o produto caso ainda não exista
                if (naoExisteProduto(codigo_loja, p.getCodigoPlu())) {
                    // Runs after the line is written. A plu the store has never seen gets a
                    // produto row built from this object's fields, which the item listings need
                    // because they join on produto.
                    inserirProduto(p, codigo_loja);
                }

                if (!isAtualizadados) {
                    // indexOf returns the first element equal to p, so these three setters act on
                    // that element. The description read back here is the one inserirProduto just
                    // wrote from this object when the plu was new.
                    produtoSeparacaoList.get(produtoSeparacaoList.indexOf(p)).setDescricao(getDescricao(p.getCodigoPlu(), codigo_loja));
                    produtoSeparacaoList.get(produtoSeparacaoList.indexOf(p)).setEndereco(getEndereco(p.getCodigoPlu(), codigo_loja));
                    produtoSeparacaoList.get(produtoSeparacaoList.indexOf(p)).setQuantidadeEmbalagemSeparada(0);
                }
            }
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Variant that copies the separated quantities from each object instead of zeroing them.
     * Checked quantities are written only when the line is new. On an existing line the update
     * sets the solicited, stock, package and separated values but leaves quantidade_conferida and
     * quantidade_embalagem_conferida as stored.
     */
    public void inserirItemPedido(List<ProdutoSeparacao> produtoSeparacaoList, int codigo_loja, int cod_loja_destino) {
        try {
            ContentValues contentValues;
            for (ProdutoSeparacao p : produtoSeparacaoList) {
                contentValues = new ContentValues();
                contentValues.put("codigo_loja", codigo_loja);
                contentValues.put("cod_loja_destino", cod_loja_destino);
                contentValues.put("numero", p.getNumeroPedido());
                contentValues.put("plu", p.getCodigoPlu());
                contentValues.put("TipoProduto", p.getTipoProduto());
                contentValues.put("quantidade_estoque", p.getQuantidadeEstoque());
                contentValues.put("quantidade_separada", p.getQuantidadeSeparada());
                contentValues.put("quantidade_embalagem_separada", p.getQuantidadeEmbalagemSeparada());
                contentValues.put("quantidade_embalagem", p.getQuantidadeEmbalagem());
                contentValues.put("quantidade_solicitada", p.getQuantidadeSolicitada());

                // true means no row exists yet (see naoExisteItemPedido).
                if (naoExisteItemPedido(codigo_loja, cod_loja_destino, p.getNumeroPedido(), p.getCodigoPlu())) {
                    // These two columns are added only in this branch, so the update below never
                    // overwrites counts already checked.
                    contentValues.put("quantidade_conferida", p.getQuantidadeConferida());
                    contentValues.put("quantidade_embalagem_conferida", p.getQuantidadeEmbalagemConferida());
                    database = dbHelper.getWritableDatabase();
                    database.insertOrThrow("item_pedido_separacao", "", contentValues);
                } else {
                    database = dbHelper.getWritableDatabase();
                    database.update("item_pedido_separacao", contentValues,
                            "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                            new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(p.getNumeroPedido())
                                    , String.valueOf(p.getCodigoPlu())});
                }
                // Closed before naoExisteProduto, which opens and closes the shared handle on its
                // own.
                database.close();

                if (naoExisteProduto(codigo_loja, p.getCodigoPlu())) {
                    inserirProduto(p, codigo_loja);
                }
            }
        } finally {
            database.close();
        }
    }

    /**
     * Returns true when the store has no produto row for this plu.
     * Callers use it as "needs insert".
     */
    private boolean naoExisteProduto(int codigo_loja, int codigo_plu) {
        // Matching is per store: a plu present only under another codigo_loja still yields true.
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from produto where codigo_loja =? and plu = ?",
                    new String[] {String.valueOf(codigo_loja), String.valueOf(codigo_plu)});
            boolean existe = cursor.getCount() != 0;
            cursor.close();
            return !existe;
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Builds a catalogue row from a Produto; the callers pass their ProdutoSeparacao lines, so the
     * description, unit value and address come from the order line. The remaining columns get
     * fixed defaults: no family, not blocked ("N"), and zero package and stock quantities.
     * insertOrThrow throws on any constraint failure, so callers check naoExisteProduto first to
     * avoid inserting an existing plu again.
     */
    private void inserirProduto(Produto produto, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("codigo_loja", codigo_loja);
            contentValues.put("plu", produto.getCodigoPlu());
            contentValues.put("descricao", produto.getDescricao());
            contentValues.put("valor_uni", produto.getValorUn());
            contentValues.put("tem_familia", false);
            contentValues.put("prod_bloqueado", "N");
            contentValues.put("prod_endereco", produto.getEndereco());
            contentValues.put("qtd_embalagem", 0);
            contentValues.put("qtd_estoque", 0);
            database.insertOrThrow("produto", "", contentValues);
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Links each selected order to the separation in one transaction. The single ContentValues
     * keeps id_separacao from before the loop, while numero_pedido and cod_loja_destino are
     * overwritten for each order, so every row carries the same separation id. A failed insert
     * rolls back all the links.
     */
    public void vincularPedidoSeparacao(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id_separacao", pedidoSelecionadaSeparacao.getSeparacao().getIdSeparacao());
            for (PedidoSeparacao p : pedidoSelecionadaSeparacao.getPedidoSeparacaoList()) {
                contentValues.put("numero_pedido", p.getNumero());
                contentValues.put("cod_loja_destino", p.getCodigoLojaDestino());
                database.insertOrThrow("pedido_selecionado_separacao", "", contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Loads the lines of the selected orders into the selection object, replacing its item list.
     * The store comes from the separation and the destination from the selection.
     */
    public void listaItens(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            // The order numbers are inlined into the text rather than bound. The text of
            // getNumerosPedidos is stripped to digits and commas, so a text like [101, 205]
            // becomes 101,205 inside the IN list.
            String query = "SELECT " +
                    "   item_pedido_separacao.numero, item_pedido_separacao.codigo_loja, " +
                    "item_pedido_separacao.cod_loja_destino, produto.descricao, " +
                    "       produto.prod_endereco, item_pedido_separacao.plu, TipoProduto, " +
                    "quantidade_embalagem, " +
                    "quantidade_embalagem_separada, quantidade_separada, " +
                    "       quantidade_conferida, " +
                    "quantidade_embalagem_conferida, ROUND(SUM(quantidade_solicitada), 3) AS " +
                    "quantidade_solicitada, " +
                    "quantidade_estoque " +
                    " FROM item_pedido_separacao JOIN " +
                    "      produto ON item_pedido_separacao.plu = produto.plu AND" +
                    "                  item_pedido_separacao.codigo_loja = produto.codigo_loja" +
                    " WHERE item_pedido_separacao.codigo_loja = ?" +
                    "       AND cod_loja_destino = ?" +
                    "       AND item_pedido_separacao.numero IN (" + pedidoSelecionadaSeparacao.getNumerosPedidos().toString()
                    .replaceAll("[^0-9,]", "") + ")" +
                    " GROUP BY item_pedido_separacao.plu " +
                    " ORDER BY produto.descricao;";
            // Lines of all selected orders are grouped by plu, and their solicited quantities are
            // summed and rounded to three places. For example, plu 7 asked 2.5 in order 101 and
            // 1.25 in order 205 gives one item with 3.75. SQLite takes the other columns,
            // including numero and the separated and checked counts, from one row of the group, so
            // each item carries a single order number.
            Cursor cursor = database.rawQuery(query, new String[] {
                    String.valueOf(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja()),
                    String.valueOf(pedidoSelecionadaSeparacao.getCodigoLojaDestino())});
            List<ProdutoSeparacao> itens = new ArrayList<>();
            ProdutoSeparacao produtoSeparacao;
            if (cursor.moveToFirst()) {
                do {
                    produtoSeparacao = new ProdutoSeparacao();
                    produtoSeparacao.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produtoSeparacao.setNumeroPedido(cursor.getInt(cursor.getColumnIndex("numero")));
                    produtoSeparacao.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produtoSeparacao.setEndereco(cursor.getString(cursor.getColumnIndex("prod_endereco")));
                    produtoSeparacao.setQuantidadeEstoque(cursor.getDouble(cursor.getColumnIndex("quantidade_estoque")));
                    produtoSeparacao.setQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
                    produtoSeparacao.setQuantidadeEmbalagemConferida(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_conferida")));
                    produtoSeparacao.setQuantidadeEmbalagemSeparada(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_separada")));
                    produtoSeparacao.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem")));
                    produtoSeparacao.setQuantidadeSeparada(cursor.getDouble(cursor.getColumnIndex("quantidade_separada")));
                    produtoSeparacao.setQuantidadeSolicitada(cursor.getDouble(cursor.getColumnIndex("quantidade_solicitada")));
                    produtoSeparacao.setTipoProduto(cursor.getString(cursor.getColumnIndex("TipoProduto")));

                    // Barcodes are looked up by plu alone, without the store, so any codigo_barras
                    // row for that plu marks the item. moveToFirst is true exactly when at least
                    // one such row exists.
                    Cursor cursorCodigoBarras = database.rawQuery("SELECT * FROM codigo_barras" +
                                    " WHERE " +
                                    " plu = ? ;",
                            new String[] {String.valueOf(produtoSeparacao.getCodigoPlu())});
                    produtoSeparacao.setTemCodBar(cursorCodigoBarras.moveToFirst());
                    cursorCodigoBarras.close();

                    // In a recount only lines that still need work are kept. A line is dropped
                    // when its separated total (quantity times separated packages) is positive and
                    // equals the solicited total (solicited times package size). For example,
                    // solicited 10 with package 6 gives 60, and separated 5 with 12 packages also
                    // gives 60, so that line is left out. Lines with nothing separated, or with a
                    // different total, stay.
                    if (pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                        if (produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada() > 0) {
                            if (produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada() != produtoSeparacao.getQuantidadeSolicitada() * produtoSeparacao.getQuantidadeEmbalagem()) {
                                itens.add(produtoSeparacao);
                            }
                        } else {
                            itens.add(produtoSeparacao);
                        }
                    } else {
                        itens.add(produtoSeparacao);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            // Replaces any earlier items on the selection, even with an empty list.
            pedidoSelecionadaSeparacao.setItens(itens);
        } finally {
            database.close();
        }
    }

    /**
     * Loads the selected order headers and then their lines into the selection, so after the call
     * both getPedidoSeparacaoList and getItens reflect the database.
     */
    public void listaPedidoEItens(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            // Uses the same inlined number list as the item query, built from the text of
            // getNumerosPedidos with everything but digits and commas removed.
            Cursor cursor = database.rawQuery("SELECT * FROM pedido_separacao WHERE codigo_loja = ? AND " +
                            "cod_loja_destino = ?" +
                            "AND numero IN(" + pedidoSelecionadaSeparacao.getNumerosPedidos().toString()
                            .replaceAll("[^0-9,]", "") + ");",
                    new String[] {String.valueOf(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja()),
                            String.valueOf(pedidoSelecionadaSeparacao.getCodigoLojaDestino())});
            List<PedidoSeparacao> pedidoSeparacaoList = new ArrayList<>();
            PedidoSeparacao pedidoSeparacao;
            if (cursor.moveToFirst()) {
                do {
                    pedidoSeparacao = new PedidoSeparacao();
                    pedidoSeparacao.setNumero(cursor.getInt(cursor.getColumnIndex("numero")));
                    pedidoSeparacao.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
                    pedidoSeparacao.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("cod_loja_destino")));
                    pedidoSeparacao.setNomeLojaDestino(cursor.getString(cursor.getColumnIndex("nome_loja_destino")));
                    pedidoSeparacao.setDataEmissao(new Date(cursor.getLong(cursor.getColumnIndex("data_emissao"))));
                    pedidoSeparacao.setDataEntrega(new Date(cursor.getLong(cursor.getColumnIndex("data_entrega"))));
                    // Each header rewrites the selection's destination from its own row. Every
                    // returned row already matched that destination in the WHERE, so the item
                    // query below binds the same value.
                    pedidoSelecionadaSeparacao.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("cod_loja_destino")));
                    pedidoSeparacaoList.add(pedidoSeparacao);
                } while (cursor.moveToNext());
            }
            cursor.close();
            pedidoSelecionadaSeparacao.setPedidoSeparacaoList(pedidoSeparacaoList);
            // Runs on the same open handle as the header query, with the same grouping by plu,
            // summed solicited quantity and recount filter as listaItens.
            cursor = database.rawQuery("SELECT " +
                            "   item_pedido_separacao.numero, item_pedido_separacao.codigo_loja, " +
                            "item_pedido_separacao.cod_loja_destino, produto.descricao, " +
                            "       produto.prod_endereco, item_pedido_separacao.plu, TipoProduto, " +
                            "quantidade_embalagem, " +
                            "quantidade_embalagem_separada, quantidade_separada, " +
                            "       quantidade_conferida, " +
                            "quantidade_embalagem_conferida, ROUND(SUM(quantidade_solicitada), 3) AS " +
                            "quantidade_solicitada, " +
                            "quantidade_estoque " +
                            " FROM item_pedido_separacao JOIN " +
                            "      produto ON item_pedido_separacao.plu = produto.plu AND" +
                            "                  item_pedido_separacao.codigo_loja = produto.codigo_loja" +
                            " WHERE item_pedido_separacao.codigo_loja = ?" +
                            "       AND item_pedido_separacao.cod_loja_destino = ?" +
                            "       AND item_pedido_separacao.numero IN (" + pedidoSelecionadaSeparacao.getNumerosPedidos().toString()
                            .replaceAll("[^0-9,]", "") + ")" +
                            " GROUP BY item_pedido_separacao.plu " +
                            " ORDER BY produto.descricao;",
                    new String[] {String.valueOf(pedidoSelecionadaSeparacao.getSeparacao()
                            .getCodigoLoja()), String.valueOf(pedidoSelecionadaSeparacao
                            .getCodigoLojaDestino())});
            List<ProdutoSeparacao> itens = new ArrayList<>();
            ProdutoSeparacao produtoSeparacao;
            if (cursor.moveToFirst()) {
                do {
                    produtoSeparacao = new ProdutoSeparacao();
                    produtoSeparacao.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produtoSeparacao.setNumeroPedido(cursor.getInt(cursor.getColumnIndex("numero")));
                    produtoSeparacao.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produtoSeparacao.setEndereco(cursor.getString(cursor.getColumnIndex("prod_endereco")));
                    produtoSeparacao.setQuantidadeEstoque(cursor.getDouble(cursor.getColumnIndex("quantidade_estoque")));
                    produtoSeparacao.setQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
                    produtoSeparacao.setQuantidadeEmbalagemConferida(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_conferida")));
                    produtoSeparacao.setQuantidadeEmbalagemSeparada(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_separada")));
                    produtoSeparacao.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("quantidade_embalagem")));
                    produtoSeparacao.setQuantidadeSeparada(cursor.getDouble(cursor.getColumnIndex("quantidade_separada")));
                    produtoSeparacao.setQuantidadeSolicitada(cursor.getDouble(cursor.getColumnIndex("quantidade_solicitada")));
                    produtoSeparacao.setTipoProduto(cursor.getString(cursor.getColumnIndex("TipoProduto")));

                    Cursor cursorCodigoBarras = database.rawQuery("SELECT * FROM codigo_barras" +
                                    " WHERE " +
                                    " plu = ? ;",
                            new String[] {String.valueOf(produtoSeparacao.getCodigoPlu())});
                    produtoSeparacao.setTemCodBar(cursorCodigoBarras.moveToFirst());
                    cursorCodigoBarras.close();

                    if (pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                        if (produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada() > 0) {
                            if (produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada() != produtoSeparacao.getQuantidadeSolicitada() * produtoSeparacao.getQuantidadeEmbalagem()) {
                                itens.add(produtoSeparacao);
                            }
                        } else {
                            itens.add(produtoSeparacao);
                        }
                    } else {
                        itens.add(produtoSeparacao);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            pedidoSelecionadaSeparacao.setItens(itens);
        } finally {
            database.close();
        }
    }

    /**
     * Sums separated quantity times separated packages over the stored lines of each current item,
     * querying once per item. For example, two items with 2.0 × 3 and 0 × 0 give 6.0, and the
     * result stays 0 when no line has anything separated. The lookup filters by store, order
     * number and plu but not by destination. It iterates getItens, so the selection's item list
     * must already be filled, for example by listaItens.
     */
    public Double verificaSeparacaoIniciada(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao) {
        Double logicQty = 0D;
        for (ProdutoSeparacao p : pedidoSelecionadaSeparacao.getItens()) {
            // Opened inside the loop, so each iteration's finally releases the handle it used.
            database = dbHelper.getWritableDatabase();
            try {
                Cursor cursor = database.rawQuery("Select * from item_pedido_separacao " +
                        "where codigo_loja = ? and numero = ? and plu = ?", new String[] {
                        String.valueOf(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja())
                        , String.valueOf(p.getNumeroPedido()), String.valueOf(p.getCodigoPlu())});
                if (cursor.moveToFirst()) {
                    do {
                        logicQty += cursor.getDouble(cursor.getColumnIndex("quantidade_separada")) * cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_separada"));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (SQLiteException ex) {
                throw new RuntimeException(ex);
            } finally {
                database.close();
            }
        }
        return logicQty;
    }

    public boolean existePedido(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from pedido_separacao where codigo_loja = ?", new String[] {String.valueOf(codigo_loja)});
            // An empty result means no header exists for the store; item lines are not consulted.
            boolean vazio = cursor.getCount() == 0;
            cursor.close();
            return !vazio;
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Reconciles the stored lines with an edited list. Each current item found in the edited list
     * (found through contains, hence the element type's equals) gets the edited solicited
     * quantity, and each item missing from it is deleted. Items present only in the edited list
     * are not inserted here.
     */
    public void atualizaItemPedido(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao, List<ProdutoSeparacao> produtoSeparacaoListAtualizado) {
        for (ProdutoSeparacao p : pedidoSelecionadaSeparacao.getItens()) {
            if (produtoSeparacaoListAtualizado.contains(p)) {
                //itens presentes na lista atualizada são atualizados, os demais são excluídos
                atualizaItemPedido(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja(), pedidoSelecionadaSeparacao.getCodigoLojaDestino(),
                        produtoSeparacaoListAtualizado.get(produtoSeparacaoListAtualizado.indexOf(p)));
            } else {
                // Only the line is removed; its order header in pedido_separacao stays.
                excluirItemPedido(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja(),
                        pedidoSelecionadaSeparacao.getCodigoLojaDestino(), p);
            }

            //insere o produto caso ainda não exista
            if (naoExisteProduto(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja(), p.getCodigoPlu())) {
                // true from naoExisteProduto means the product row is missing.
                inserirProduto(p, pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja());
            }
        }
        // The reload comes last because the updates and deletes above change what the grouped
        // query returns; it also reapplies the recount filter.
        listaItens(pedidoSelecionadaSeparacao);
    }

    /**
     * Records the separated quantity and package count for one line and leaves the other columns
     * untouched. If no line matches the key, the update changes nothing and raises no error.
     */
    public void inserirQtdItem(ProdutoSeparacao produtoSeparacao, int codigo_loja, int cod_loja_destino) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("quantidade_separada", produtoSeparacao.getQuantidadeSeparada());
            contentValues.put("quantidade_embalagem_separada", produtoSeparacao.getQuantidadeEmbalagemSeparada());
            database.update("item_pedido_separacao", contentValues,
                    "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(produtoSeparacao.getNumeroPedido()), String.valueOf(produtoSeparacao.getCodigoPlu())});
        } finally {
            database.close();
        }
    }

    /**
     * Resets the separated counts to zero for each listed line in one transaction. The shared
     * ContentValues holds the same two zeros on every pass; only the bound key changes. A line
     * missing from the table is passed over silently.
     */
    public void zerarItemPedidoQtd(List<ProdutoSeparacao> produtoSeparacao, int codigo_loja, int cod_loja_destino) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            for (ProdutoSeparacao p : produtoSeparacao) {
                contentValues.put("quantidade_separada", 0);
                contentValues.put("quantidade_embalagem_separada", 0);
                database.update("item_pedido_separacao", contentValues,
                        "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                        new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(p.getNumeroPedido()), String.valueOf(p.getCodigoPlu())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Removes every order header of the store; item lines and produto rows are left as they are.
     */
    public void excluirPedido(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("pedido_separacao", "codigo_loja = ?", new String[] {String.valueOf(codigo_loja)});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes one header, identified by store, the order's destination and its number; the order's
     * item lines remain.
     */
    public void excluirPedido(int codigo_loja, PedidoSeparacao pedidoSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("pedido_separacao", "codigo_loja = ? AND cod_loja_destino = ?" +
                            " AND numero = ?;",
                    new String[] {String.valueOf(codigo_loja), String.valueOf(pedidoSeparacao.getCodigoLojaDestino()),
                            String.valueOf(pedidoSeparacao.getNumero())});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the description of the store's produto row for the plu, or an empty string when
     * there is none. If several rows match, the loop keeps the last one read.
     */
    private String getDescricao(int plu, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        String descricao;
        try {
            Cursor cursor = database.rawQuery("Select descricao from produto where codigo_loja = ? and plu =?",
                    new String[] {
                            String.valueOf(codigo_loja)
                            , String.valueOf(plu)});
            if (cursor.moveToFirst()) {
                do {
                    descricao = cursor.getString(cursor.getColumnIndex("descricao"));
                } while (cursor.moveToNext());
            } else {
                descricao = "";
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return descricao;
    }

    /**
     * Same lookup as getDescricao but for the address column, with the same empty-string and
     * last-row rules.
     */
    private String getEndereco(int plu, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        String endereco;
        try {
            Cursor cursor = database.rawQuery("Select prod_endereco from produto where codigo_loja = ? and plu =?",
                    new String[] {
                            String.valueOf(codigo_loja)
                            , String.valueOf(plu)});
            if (cursor.moveToFirst()) {
                do {
                    endereco = cursor.getString(cursor.getColumnIndex("prod_endereco"));
                } while (cursor.moveToNext());
            } else {
                endereco = "";
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return endereco;
    }

    /**
     * Returns true when the item row is absent. Both
     * inserirItemPedido overloads insert on true.
     */
    private boolean naoExisteItemPedido(int codigo_loja, int cod_loja_destino, int numeroPedido, int codigoPlu) {
        // Uses the same four-part key as every item update and delete in this class, so a line
        // counts as present only for this exact store, destination, order and plu.
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from item_pedido_separacao where " +
                            "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                    new String[] {String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(numeroPedido)
                            , String.valueOf(codigoPlu)});
            boolean existe = cursor.getCount() != 0;
            cursor.close();
            return !existe;
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Overwrites only quantidade_solicitada, leaving stock, package size and all separated and
     * checked counts as stored. A missing line is not created.
     */
    private void atualizaItemPedido(int codigo_loja, int cod_loja_destino, ProdutoSeparacao produto) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues;
            contentValues = new ContentValues();
            contentValues.put("quantidade_solicitada", produto.getQuantidadeSolicitada());
            database.update("item_pedido_separacao", contentValues,
                    "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino),
                            String.valueOf(produto.getNumeroPedido()), String.valueOf(produto.getCodigoPlu())});


        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the single line with this key; the product row is kept.
     */
    private void excluirItemPedido(int codigo_loja, int cod_loja_destino, ProdutoSeparacao produto) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("item_pedido_separacao", "codigo_loja = ? and cod_loja_destino =?" +
                            " and  numero = ? and plu = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino),
                            String.valueOf(produto.getNumeroPedido()), String.valueOf(produto.getCodigoPlu())});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the selected orders' headers and then their lines, both filtered by store,
     * destination and the inlined number list. Lines of orders with the same numbers under another
     * destination stay.
     */
    public void excluirPedidoItem(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("pedido_separacao", "codigo_loja = ? and cod_loja_destino =?" +
                            " and numero in(" + pedidoSelecionadaSeparacao.getNumerosPedidos().toString()
                            .replaceAll("[^0-9,]", "") + ")",
                    new String[] {String.valueOf(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja()),
                            String.valueOf(pedidoSelecionadaSeparacao.getCodigoLojaDestino())});

            database.delete("item_pedido_separacao", "codigo_loja = ? and cod_loja_destino =?" +
                            " and numero in("  + pedidoSelecionadaSeparacao.getNumerosPedidos().toString()
                            .replaceAll("[^0-9,]", "") + ")",
                    new String[] {String.valueOf(pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja()),
                            String.valueOf(pedidoSelecionadaSeparacao.getCodigoLojaDestino())});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }


    /**
     * Stores the checked quantity and checked package count for one line, the checking counterpart
     * of inserirQtdItem. Separated counts are untouched, and a missing line is not created.
     */
    public void contarItemPedido(int codigo_loja, int cod_loja_destino, ProdutoSeparacao produtoSeparacao) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("quantidade_conferida", produtoSeparacao.getQuantidadeConferida());
            contentValues.put("quantidade_embalagem_conferida", produtoSeparacao.getQuantidadeEmbalagemConferida());
            database.update("item_pedido_separacao", contentValues,
                    "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(produtoSeparacao.getNumeroPedido()), String.valueOf(produtoSeparacao.getCodigoPlu())});
        } finally {
            database.close();
        }
    }

    /**
     * Returns checked quantity times checked packages for the line with this key, summed over
     * every matching row. For example, 1.5 checked in 4 packages gives 6.0, and the result is 0
     * when no line matches.
     */
    public double quantidadeProdutoPedido(int codigo_loja, int cod_loja_destino, ProdutoSeparacao produtoSeparacao) {
        double quantidade = 0;
        database = dbHelper.getWritableDatabase();
        try {
            String[] args = new String[]{
                    String.valueOf(codigo_loja),
                    String.valueOf(cod_loja_destino),
                    String.valueOf(produtoSeparacao.getNumeroPedido()),
                    String.valueOf(produtoSeparacao.getCodigoPlu())
            };
            Cursor cursor = database.rawQuery("Select * from item_pedido_separacao where " +
                            "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                    args);

            if (cursor.moveToFirst()) {
                do {
                    quantidade += cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")) *
                            cursor.getInt(cursor.getColumnIndex("quantidade_embalagem_conferida"));

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return quantidade;
    }

    /**
     * Resets the checked counts to zero for each listed line in one transaction, mirroring
     * zerarItemPedidoQtd for the checking columns; the separated counts are kept.
     */
    public void zerarQtdProdutoConferencia(List<ProdutoSeparacao> produtoSeparacao, int codigo_loja, int cod_loja_destino) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues contentValues = new ContentValues();
            for (ProdutoSeparacao p : produtoSeparacao) {
                contentValues.put("quantidade_conferida", 0);
                contentValues.put("quantidade_embalagem_conferida", 0);
                database.update("item_pedido_separacao", contentValues,
                        "codigo_loja = ? and cod_loja_destino =? and numero = ? and plu = ?",
                        new String[]{String.valueOf(codigo_loja), String.valueOf(cod_loja_destino), String.valueOf(p.getNumeroPedido()), String.valueOf(p.getCodigoPlu())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
}
