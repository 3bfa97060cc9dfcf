/*
 * Stores and reads a per-store product catalog in local SQLite tables (produto, codigo_barras,
 * produto_balanco, novo_produto) and maps cursor rows to Produto and NovoProduto objects. Every
 * method opens the database through the shared DBHelper, keeps it in the database field, does its
 * work and closes it in a finally block, so no connection stays open between calls. The bulk loads
 * each run inside one transaction, so a failing row rolls back the whole batch. Barcode lookups
 * find a PLU in codigo_barras and then reuse buscarProdutoPLU to load the full product row.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Barras;
import br.com.zenrebex.hipcontagem.model.NovoProduto;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoCodBarra;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.lang.String.valueOf;

public class ProdutoDAO {
    /**
     * Assigned again at the start of every method and closed in that method's finally block; no
     * method depends on a value left over from an earlier call.
     */
    private SQLiteDatabase database;
    private final DBHelper dbHelper;

    public ProdutoDAO(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Inserts each Produto as a row of the given store inside one transaction. An empty list
     * commits an empty transaction.
     */
    public void inserirProduto(List<Produto> produtos, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (Produto produto : produtos) {
                ContentValues values = new ContentValues();
                values.put("codigo_loja", codigo_loja);
                values.put("plu", produto.getCodigoPlu());
                values.put("descricao", produto.getDescricao());
                values.put("valor_uni", produto.getValorUn());
                // Booleans are bound as 1 or 0. Readers compare tem_familia as the text "1" and
                // compare prod_pesado and vend_uni as the integer 1.
                values.put("tem_familia", produto.isTemFamilia());
                values.put("prod_pesado", produto.isProdutoPesado());
                values.put("vend_uni", produto.isVendidoUnidade());
                values.put("prod_bloqueado", produto.getBloqueio());
                values.put("prod_endereco", produto.getEndereco());
                values.put("qtd_embalagem", produto.getQuantidadeEmbalagem());
                values.put("qtd_estoque", produto.getQuantidadeEstoqueTotal());
                // If insertOrThrow fails, setTransactionSuccessful is skipped, and endTransaction
                // then rolls back every row already inserted in this call.
                database.insertOrThrow("produto", "", values);
            }
            database.setTransactionSuccessful();
        } finally {
            // endTransaction runs before close, so the batch is committed or rolled back before
            // the connection is released.
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Reports whether the store has at least one product row. It fetches every matching row only
     * to count them.
     */
    public boolean existesProduto(int loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from produto where codigo_loja =?", new String[]{valueOf(loja)});
            boolean temProduto = cursor.getCount() != 0;
            cursor.close();
            return temProduto;
        } catch (SQLiteException e) {
            // SQLite errors are rethrown unchecked, so callers need no throws clause, and the
            // finally block still closes the database.
            throw new RuntimeException(e);
        } finally {
            database.close();
        }


    }

    /**
     * Writes one codigo_barras row for each Barras entry of each ProdutoCodBarra, all in one
     * transaction, so a failure leaves none of this call's rows behind.
     */
    public void
    inserirCodBarraProduto(List<ProdutoCodBarra> produtosCodBarra) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (ProdutoCodBarra produtoCodBarra : produtosCodBarra) {
                // One ContentValues is built per product and reused for its barcodes. plu stays
                // set, and the four barcode fields are overwritten on each inner pass.
                ContentValues values = new ContentValues();
                values.put("plu", produtoCodBarra.getCodigoPlu());
                for (Barras Barras : produtoCodBarra.getBarraList()) {
                    values.put("cod_barra", Barras.getCodBarras());
                    values.put("descricao", Barras.getDescricao());
                    values.put("qtd_embalagem", Barras.getQuantidadeEmbalagem());
                    // Stored as epoch milliseconds; buscarProdutoPLU sorts on this column to pick
                    // the newest barcode. A null date throws here, before the insert, and the
                    // batch is rolled back.
                    values.put("data_alteracao", Barras.getDataAlteracao().getTime());
                    database.insertOrThrow("codigo_barras", "", values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }


    }

    /**
     * Returns the product with this store and PLU, or null if no row matches. If several rows
     * match, each pass overwrites produto, so the last row read is returned.
     */
    public Produto buscarProdutoPLU(int codigo_loja, int plu) {
        database = dbHelper.getWritableDatabase();
        try {
            // The subquery attaches the barcode with the latest data_alteracao for the PLU. It
            // matches on PLU only, not on store, and ifnull turns a missing barcode into 0, so a
            // product without barcodes gets codBarra 0.
            Cursor cursor = database.rawQuery("Select *,"
                    + "   ifnull((SELECT cod_barra FROM codigo_barras WHERE codigo_barras.plu = produto.plu ORDER BY data_alteracao DESC LIMIT 1), 0) AS cod_barra"
                    + " from produto where codigo_loja = ? and plu = ?", new String[]{valueOf(codigo_loja), valueOf(plu)});
            Produto produto = null;
            if (cursor.moveToFirst()) {
                do {
                    produto = new Produto();
                    produto.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    produto.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    produto.setQuantidadeEstoqueTotal(cursor.getFloat(cursor.getColumnIndex("qtd_estoque")));
                    produto.setBloqueio(cursor.getString(cursor.getColumnIndex("prod_bloqueado")));
                    // prod_pesado and vend_uni count as true only when the stored value is exactly
                    // 1.
                    produto.setProdutoPesado(cursor.getInt(cursor.getColumnIndex("prod_pesado")) == 1);
                    produto.setVendidoUnidade(cursor.getInt(cursor.getColumnIndex("vend_uni")) == 1);
                    produto.setCodBarra(cursor.getLong(cursor.getColumnIndex("cod_barra")));
                    // tem_familia is read as text and is true only for "1", which is what a
                    // Boolean true written by inserirProduto reads back as.
                    produto.setTemFamilia(cursor.getString(cursor.getColumnIndex("tem_familia")).equals("1"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produto;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

    }

    /**
     * Looks up the barcode in every store, then loads the product through buscarProdutoPLU for the
     * given store. If several barcode rows match, the last one decides the result. Returns null
     * when no barcode row matches, or when the PLU of the last matching row has no product in the
     * given store.
     */
    public Produto buscarProdutoCodBarra(int loja, long codBarra) {
        database = dbHelper.getWritableDatabase();
        try {
            // The barcode is matched across every store. Each matching row starts a full
            // buscarProdutoPLU lookup, and that lookup sets the shared database field itself.
            Cursor cursor = database.rawQuery("select * from codigo_barras where cod_barra =?", new String[]{valueOf(codBarra)});
            Produto produto = null;
            if (cursor.moveToFirst()) {
                do {
                    Produto produtoAux = new Produto();
                    produtoAux.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produtoAux.setCodBarra(cursor.getLong(cursor.getColumnIndex("cod_barra")));
                    produto = this.buscarProdutoPLU(loja, produtoAux.getCodigoPlu());

                    // The barcode row's package quantity replaces the product's own only when it
                    // is above 1. For example, a box barcode with qtd_embalagem 12 yields 12,
                    // while 0 or 1 keeps the product's value.
                    if (produto != null && cursor.getInt(cursor.getColumnIndex("qtd_embalagem")) > 1) {
                        produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    }
                    // A non-blank barcode description overrides the catalog description; a null or
                    // whitespace-only one keeps the product's own text.
                    if (produto != null && cursor.getString(cursor.getColumnIndex("descricao")) != null && !cursor.getString(cursor.getColumnIndex("descricao")).trim().isEmpty()) {
                        produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produto;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();

        }
    }

    /**
     * Lists the store's products whose PLU has no codigo_barras row at all; the subquery checks
     * barcodes from every store. Unlike buscarProdutoPLU, this method does not read the weight,
     * unit-sale or barcode fields.
     */
    public List<Produto> listaProdutoSemBarra(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("SELECT produto.* FROM produto "
                    + " WHERE produto.codigo_loja = ? "
                    + " AND produto.plu NOT IN (SELECT plu FROM codigo_barras);", new String[]{valueOf(codigo_loja)});
            List<Produto> produtos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Produto produto = new Produto();
                    produto.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    produto.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    produto.setQuantidadeEstoqueTotal(cursor.getFloat(cursor.getColumnIndex("qtd_estoque")));
                    produto.setBloqueio(cursor.getString(cursor.getColumnIndex("prod_bloqueado")));
                    produto.setTemFamilia(cursor.getString(cursor.getColumnIndex("tem_familia")).equals("1"));
                    produtos.add(produto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produtos;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();

        }
    }

    /**
     * Finds the store's products whose description contains descir anywhere and skips those with
     * prod_bloqueado 'A'. The % wildcards are added here, so a % or _ in descir also acts as a
     * wildcard. SQLite LIKE ignores ASCII case, so "arroz" matches "ARROZ TIPO 1". A NULL
     * prod_bloqueado fails the != test, so that row is dropped too.
     */
    public List<Produto> buscarProduto(int codigo_loja, String descir) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("select * from produto where codigo_loja=? and prod_bloqueado != 'A'"
                    + " and descricao like ?", new String[]{valueOf(codigo_loja), "%" + descir + "%"});
            List<Produto> produtos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Produto produto = new Produto();
                    produto.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    produto.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    produto.setQuantidadeEstoqueTotal(cursor.getFloat(cursor.getColumnIndex("qtd_estoque")));
                    produto.setBloqueio(cursor.getString(cursor.getColumnIndex("prod_bloqueado")));
                    produto.setTemFamilia(cursor.getString(cursor.getColumnIndex("tem_familia")).equals("1"));
                    produtos.add(produto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produtos;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Returns every product of the store ordered by description, blocked products included.
     * Returns an empty list when the store has none.
     */
    public List<Produto> listaAllProduto(int loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("select * from produto where codigo_loja=? order by descricao", new String[]{valueOf(loja)});
            List<Produto> produtos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Produto produto = new Produto();
                    produto.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    produto.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    produto.setQuantidadeEstoqueTotal(cursor.getFloat(cursor.getColumnIndex("qtd_estoque")));
                    produto.setBloqueio(cursor.getString(cursor.getColumnIndex("prod_bloqueado")));
                    produto.setTemFamilia(cursor.getString(cursor.getColumnIndex("tem_familia")).equals("1"));
                    produtos.add(produto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produtos;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the products linked to this balanco through produto_balanco, joined on both store
     * and PLU; barcodes play no part in the query. A PLU listed twice for the same balanco appears
     * twice in the result.
     */
    public List<Produto> listaProdutoSemBarra(Balanco balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("select produto.* "
                    + "from produto_balanco "
                    + "JOIN produto on produto.codigo_loja = produto_balanco.codigo_loja and produto_balanco.plu = produto.plu "
                    + "where produto.codigo_loja = ? and produto_balanco.codigo_balanco = ?;", new String[]{valueOf(balanco.getLoja()), valueOf(balanco.getCodigo())});
            List<Produto> produtos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Produto produto = new Produto();
                    produto.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    produto.setCodigoPlu(cursor.getInt(cursor.getColumnIndex("plu")));
                    produto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    produto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    produto.setQuantidadeEmbalagem(cursor.getInt(cursor.getColumnIndex("qtd_embalagem")));
                    produto.setQuantidadeEstoqueTotal(cursor.getFloat(cursor.getColumnIndex("qtd_estoque")));
                    produto.setBloqueio(cursor.getString(cursor.getColumnIndex("prod_bloqueado")));
                    produto.setTemFamilia(cursor.getString(cursor.getColumnIndex("tem_familia")).equals("1"));
                    produtos.add(produto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produtos;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * plus is placed into the IN list exactly as given, so it must already be a comma-separated
     * list of PLUs such as "101,102,205". Only the store code is passed as a bound argument.
     */
    public void excluirProdutosECodBarra(int codigo_loja, String plus) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto", "codigo_loja =? and plu in(" + plus + ")", new String[]{valueOf(codigo_loja)});
            // The barcode table is then emptied for every store, not only for the deleted PLUs.
            // The two deletes run without a transaction, so if the second fails, the first stays
            // applied.
            database.delete("codigo_barras", null, null);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {

            database.close();
        }
    }

    /**
     * Empties codigo_barras for all stores; a null whereClause deletes every row.
     */
    public void excluirCodBarra() {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("codigo_barras", null, null);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {

            database.close();
        }
    }

    /**
     * Removes every product row of the store but leaves its codigo_barras rows in place.
     */
    public void excluirProdutos(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto", "codigo_loja =? ", new String[]{valueOf(codigo_loja)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {

            database.close();
        }
    }

    /**
     * Returns the novo_produto row for the barcode, or null if none exists. When several rows
     * share the barcode, the last one read is returned.
     */
    public NovoProduto buscarNovoProduto(long codBarra) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("select *from novo_produto where cod_barra =?", new String[]{valueOf(codBarra)});
            NovoProduto produto = null;
            if (cursor.moveToFirst()) {
                do {
                    produto = new NovoProduto(
                            cursor.getLong(cursor.getColumnIndex("cod_barra")),
                            cursor.getString(cursor.getColumnIndex("descricao")),
                            cursor.getDouble(cursor.getColumnIndex("preco")),
                            cursor.getLong(cursor.getColumnIndex("id_novo_produto")),
                            new Date(cursor.getLong(cursor.getColumnIndex("data"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produto;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();

        }
    }

    /**
     * No id_novo_produto is put, so the row gets whatever id the table assigns. The row id
     * returned by insertOrThrow is discarded, so novoProduto's id is not updated. An insert
     * failure propagates as thrown, without the RuntimeException wrapping used elsewhere.
     */
    public void inserirNovoProduto(NovoProduto novoProduto) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cod_barra", novoProduto.getCodBarra());
            values.put("descricao", novoProduto.getDescricao());
            values.put("preco", novoProduto.getPreco());
            // Stored as epoch milliseconds, which buscarNovoProduto and listarNovoProduto turn
            // back into a Date.
            values.put("data", novoProduto.getData().getTime());
            database.insertOrThrow("novo_produto", "", values);
        } finally {
            database.close();
        }
    }

    /**
     * Returns every novo_produto row without an ORDER BY, or an empty list when the table is
     * empty.
     */
    public List<NovoProduto> listarNovoProduto() {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("select *from novo_produto", null);
            List<NovoProduto> produtoList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    NovoProduto produto = new NovoProduto(
                            cursor.getLong(cursor.getColumnIndex("cod_barra")),
                            cursor.getString(cursor.getColumnIndex("descricao")),
                            cursor.getDouble(cursor.getColumnIndex("preco")),
                            cursor.getLong(cursor.getColumnIndex("id_novo_produto")),
                            new Date(cursor.getLong(cursor.getColumnIndex("data"))));
                    produtoList.add(produto);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produtoList;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Changes only description and price. The row must match both the barcode and the id, so a
     * NovoProduto whose barcode differs from the stored one updates nothing, and the updated-row
     * count is discarded.
     */
    public void alterarNovoProduto(NovoProduto novoProduto) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("descricao", novoProduto.getDescricao());
            values.put("preco", novoProduto.getPreco());
            database.update("novo_produto", values, "cod_barra = ? and id_novo_produto = ? ",
                    new String[]{
                            String.valueOf(novoProduto.getCodBarra()),
                            String.valueOf(novoProduto.getId())
                    });
        } finally {
            database.close();
        }
    }

    /**
     * Deletes by id alone; the object's barcode and other fields are ignored.
     */
    public void excluirNovoProduto(NovoProduto produto) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("novo_produto", "id_novo_produto =?", new String[]{String.valueOf(produto.getId())});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {

            database.close();
        }

    }

}
