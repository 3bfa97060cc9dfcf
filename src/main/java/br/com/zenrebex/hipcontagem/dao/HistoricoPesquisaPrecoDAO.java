/*
 * Records price-survey submissions for a competitor in SQLite and reads them back.
 * inserirHistorico stores a historico_pesquisa header and one historico_produto_pesquisa row per
 * surveyed product in a transaction. listarHistoricoPesquisaEnviada returns visible headers with a
 * product count, and listarProdutosHistorico expects one of those returned objects, whose
 * idPesquisaPreco then holds the history row id. Products without a PLU are stored with their
 * barcode in the plu column, and listarProdutosHistorico tells the two apart again.
 * limparHistorico only hides headers, and every method opens the database through the shared field
 * and closes it in finally.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//*********************************************************
//	Classe para inserir dos dados no banco
//*********************************************************
public class HistoricoPesquisaPrecoDAO {


    private final DBHelper dbHelper;
    private SQLiteDatabase database;

    public HistoricoPesquisaPrecoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void inserirHistorico(ProdutoConcorrente produtoConcorrente) {
        database = dbHelper.getWritableDatabase();
        try {
            // If any insert throws, the SQLiteException is rethrown unchecked,
            // setTransactionSuccessful is skipped, and endTransaction rolls back the header
            // together with its products.
            database.beginTransaction();
            ContentValues valuesPesquisa = new ContentValues();

            // insere primeiro os valores do pesquisa
            valuesPesquisa.put("id_concorrente", produtoConcorrente.getIdConcorrente());
            valuesPesquisa.put("id_pesquisa_preco", produtoConcorrente.getIdPesquisaPreco());
            valuesPesquisa.put("codigo_loja", produtoConcorrente.getLoja());
            // Dates are stored as epoch milliseconds and rebuilt with new Date(long) when listing.
            valuesPesquisa.put("data_inicio", produtoConcorrente.getDataInicio().getTime());
            valuesPesquisa.put("data_envio", Calendar.getInstance().getTimeInMillis());
            // A value of 1 keeps the header visible to listarHistoricoPesquisaEnviada until
            // limparHistorico sets it to 0.
            valuesPesquisa.put("exibi_historico", 1);

            long idPesquisa = database.insertOrThrow("historico_pesquisa", "", valuesPesquisa);
            produtoConcorrente.setData_envio(Calendar.getInstance());

            // Insere os produtos da pesquisa
            ContentValues valuesProdutoPesquisa = new ContentValues();
            // Reused for every product: the header id stays and the other keys are overwritten
            // before each insert.
            valuesProdutoPesquisa.put("id_historico_pesquisa", idPesquisa);

            for (ProdutoPesquisa produtoPesquisa : produtoConcorrente.getPesquisas()) {

                valuesProdutoPesquisa.put("data_pesquisa", produtoPesquisa.getDataPesquisa().getTime());
                valuesProdutoPesquisa.put("atuliza_familia", produtoPesquisa.isAtualizaFamilia());
                // A PLU of 0 marks a product without one, so its barcode goes into the plu column
                // instead; a product with PLU 1234 stores 1234, while one with PLU 0 stores its
                // barcode.
                valuesProdutoPesquisa.put("plu", produtoPesquisa.getCodigoPlu() == 0 ? produtoPesquisa.getCodBarra() : produtoPesquisa.getCodigoPlu());
                valuesProdutoPesquisa.put("enviado", produtoPesquisa.isEnviado());
                valuesProdutoPesquisa.put("preco", produtoPesquisa.getPreco());

                database.insertOrThrow("historico_produto_pesquisa", "", valuesProdutoPesquisa);
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public List<ProdutoConcorrente> listarHistoricoPesquisaEnviada(int codigoLoja, int idConcorrente) {
        database = dbHelper.getWritableDatabase();

        List<ProdutoConcorrente> historicos;
        Cursor cursor;

        try {
            // The subquery counts product rows per header, and the inner join means a header with
            // no product rows is not listed; results are newest first by header id.
            cursor = database.rawQuery("SELECT historico_pesquisa.*, prodPesq.qtd_produto FROM historico_pesquisa JOIN (SELECT id_historico_pesquisa, count(id_historico_pesquisa) AS qtd_produto FROM historico_produto_pesquisa GROUP BY id_historico_pesquisa) prodPesq ON historico_pesquisa.id_historico_pesquisa = prodPesq.id_historico_pesquisa WHERE codigo_loja = ? AND  id_concorrente = ? AND exibi_historico = 1 ORDER BY id_historico_pesquisa DESC;", new String[]{String.valueOf(codigoLoja), String.valueOf(idConcorrente)});

            historicos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ProdutoConcorrente historico = new ProdutoConcorrente();
                    historico.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    historico.setIdConcorrente(cursor.getInt(cursor.getColumnIndex("id_concorrente")));
                    historico.setIdPesquisaPreco(cursor.getInt(cursor.getColumnIndex("id_pesquisa_preco")));
                    historico.setDataInicio(new Date(cursor.getLong(cursor.getColumnIndex("data_inicio"))));

                    Calendar dataEnvio = Calendar.getInstance();
                    dataEnvio.setTime(new Date(cursor.getLong(cursor.getColumnIndex("data_envio"))));
                    historico.setData_envio(dataEnvio);

                    // Replaces the id_pesquisa_preco set above with the history row id, which
                    // listarProdutosHistorico then uses as id_historico_pesquisa.
                    historico.setIdPesquisaPreco(cursor.getInt(cursor.getColumnIndex("id_historico_pesquisa")));
                    historico.setQtdPodutoPesquisa(cursor.getInt(cursor.getColumnIndex("qtd_produto")));

                    historicos.add(historico);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }

        return historicos;
    }

    public List<ProdutoPesquisa> listarProdutosHistorico(ProdutoConcorrente produtoConcorrente) {
        database = dbHelper.getWritableDatabase();

        List<ProdutoPesquisa> produtoPesquisas;
        Cursor cursor;
        try {
            // For each product row the query adds the description from produto for this store or,
            // when that is absent, from novo_produto by barcode; the newest barcode of the PLU
            // from codigo_barras, or 0 when there is none; and how many novo_produto rows use the
            // stored plu value as their barcode.
            cursor = database.rawQuery("SELECT historico_produto_pesquisa.*,  ifnull((SELECT descricao FROM produto where codigo_loja = ? AND plu= historico_produto_pesquisa.plu),  (SELECT descricao FROM novo_produto  where cod_barra = historico_produto_pesquisa.plu)) AS descricao,  ifnull( (SELECT cod_barra FROM codigo_barras WHERE plu = historico_produto_pesquisa.plu ORDER BY data_alteracao DESC LIMIT 1), 0) AS cod_barra,  (SELECT count(*) FROM novo_produto WHERE cod_barra = historico_produto_pesquisa.plu) AS qtd_novo_produto  FROM historico_produto_pesquisa  WHERE id_historico_pesquisa = ?;", new String[]{String.valueOf(produtoConcorrente.getLoja()), String.valueOf(produtoConcorrente.getIdPesquisaPreco())});

            produtoPesquisas = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ProdutoPesquisa itemPesquisa = new ProdutoPesquisa();
                    // Read as long because the column may hold a barcode, which can exceed the int
                    // range.
                    long plu = cursor.getLong(cursor.getColumnIndex("plu"));
                    // A new product without PLU has its barcode stored in the plu column.
                    boolean pluEhCodBarra = cursor.getLong(cursor.getColumnIndex("cod_barra")) == 0 && cursor.getInt(cursor.getColumnIndex("qtd_novo_produto")) > 0;
                    // A stored value with no codigo_barras row but a novo_produto match gives PLU
                    // 0 and keeps that value as the barcode; a PLU such as 1234 that has barcode
                    // rows keeps PLU 1234 and gets its newest barcode.
                    itemPesquisa.setPLU(pluEhCodBarra ? 0 : (int) plu);
                    itemPesquisa.setDataPesquisa(new Date(cursor.getLong(cursor.getColumnIndex("data_pesquisa"))));
                    itemPesquisa.setPreco(cursor.getDouble(cursor.getColumnIndex("preco")));
                    itemPesquisa.setAtualizaFamilia(cursor.getString(cursor.getColumnIndex("atuliza_familia")).equals("1"));
                    itemPesquisa.setEnviado(cursor.getString(cursor.getColumnIndex("enviado")).equals("1"));
                    itemPesquisa.setCodBarra(pluEhCodBarra ? plu : cursor.getLong(cursor.getColumnIndex("cod_barra")));
                    itemPesquisa.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    // Flags the product as new whenever no barcode was found for the stored value,
                    // regardless of the novo_produto count.
                    itemPesquisa.setProdutoNovo(cursor.getLong(cursor.getColumnIndex("cod_barra")) == 0);
                    produtoPesquisas.add(itemPesquisa);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }
        return produtoPesquisas;
    }

    /**
     * Sets exibi_historico to 0 for all of the store's headers so listarHistoricoPesquisaEnviada
     * skips them; nothing is deleted.
     */
    public void limparHistorico(int codigoLoja) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("exibi_historico", 0);
            database.update("historico_pesquisa", values, "codigo_loja = ?", new String[]{String.valueOf(codigoLoja)});
        } finally {
            database.close();
        }
    }
}
