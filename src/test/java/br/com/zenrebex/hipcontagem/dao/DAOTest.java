/*
 * Exercises the DAOs directly on the app's SQLite database under Robolectric, with no screen or
 * server. Each test writes rows through one DAO and reads them back through the same one or
 * another. The cases are stores and users, a product found by its barcode, products and orders
 * kept across a schema upgrade, and a balanço taken through its counting steps: items added,
 * counted, zeroed and deleted.
 */
package br.com.zenrebex.hipcontagem.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Barras;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoCodBarra;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DAOTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshDatabaseHasTheWholeSchema() {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        List<String> tabelas = new ArrayList<>();
        // sqlite_master lists every table in the file; containsAll lets tables beyond the expected
        // ones, such as Android's own metadata table, pass.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tabelas.add(c.getString(0));
        }
        c.close();
        db.close();
        assertTrue(tabelas.containsAll(Arrays.asList("produto", "usuario", "loja", "codigo_barras",
                "produto_pre_contagem", "historico_pre_contagem", "balanco", "produto_balanco",
                "historico_balanco", "pedido", "item_pedido", "validade_produto", "concorrente",
                "pesquisa_preco", "produto_pesquisa", "coleta_dado", "coleta_dado_produto",
                "separacao", "pedido_separacao", "item_pedido_separacao", "pedido_dav", "item_pedido_dav")));
    }

    @Test
    public void storesAndUsersRoundTrip() {
        LojaDAO lojaDAO = new LojaDAO(context);
        lojaDAO.inserirLoja(Arrays.asList(new Loja(1, "Centro", false), new Loja(2, "Bairro", true)));
        // Both rows are stored, and getLoja finds each one by the number it was built with. The
        // separation flag is kept too, and it is true only for store 2.
        assertEquals(2, lojaDAO.listarLoja().size());
        assertTrue(lojaDAO.getLoja(2).isHabilitaSeparacaoDuasEtapas());
        assertEquals("Centro", lojaDAO.getLoja(1).getNome());

        UsuarioDAO usuarioDAO = new UsuarioDAO(context);
        Usuario ana = new Usuario("ANA", "1", false, true, false, true, false, true);
        // The password is saved as PrefsUtil's MD5 of the text, and the lookup takes that hash:
        // the same text finds the user, and another text gives null.
        ana.setPass(PrefsUtil.encryptionMD5("123"));
        usuarioDAO.inserirUsuario(Collections.singletonList(ana));
        Usuario lido = usuarioDAO.buscaUsario("ANA", PrefsUtil.encryptionMD5("123"));
        assertTrue(lido.isBalanco());
        assertFalse(lido.isPedidos());
        assertNull(usuarioDAO.buscaUsario("ANA", PrefsUtil.encryptionMD5("errada")));
    }

    @Test
    public void barcodeWithPackQuantityFindsItsProduct() {
        Produto produto = new Produto();
        produto.setCodigoPlu(10);
        produto.setDescricao("ARROZ 1KG");
        produto.setQuantidadeEmbalagem(1);
        produto.setBloqueio("N");
        ProdutoDAO produtoDAO = new ProdutoDAO(context);
        // The product is stored under store 1; the lookups below show that a barcode is only found
        // for the store its product was saved under.
        produtoDAO.inserirProduto(Collections.singletonList(produto), 1);

        Barras caixa = new Barras();
        caixa.setCodBarras(7891234567895L);
        // The barcode carries a pack of 12 while the product was saved with 1; the product read
        // through that barcode returns 12.
        caixa.setQuantidadeEmbalagem(12);
        caixa.setDataAlteracao(new Date());
        ProdutoCodBarra codBarra = new ProdutoCodBarra();
        codBarra.setPLU(10);
        codBarra.setBarraList(Collections.singletonList(caixa));
        produtoDAO.inserirCodBarraProduto(Collections.singletonList(codBarra));

        Produto lido = produtoDAO.buscarProdutoCodBarra(1, 7891234567895L);
        assertEquals(10, lido.getCodigoPlu());
        assertEquals(12, lido.getQuantidadeEmbalagem());
        // A barcode that is not stored gives null, not an empty product.
        assertNull(produtoDAO.buscarProdutoCodBarra(1, 1L));
        assertNull(produtoDAO.buscarProdutoCodBarra(2, 7891234567895L));
    }

    @Test
    public void anUpgradeKeepsTheProductsAndOrders() {
        Produto produto = new Produto();
        produto.setCodigoPlu(10);
        produto.setDescricao("ARROZ 1KG");
        produto.setQuantidadeEmbalagem(1);
        produto.setBloqueio("N");
        new ProdutoDAO(context).inserirProduto(Collections.singletonList(produto), 1);
        Pedido pedido = new Pedido();
        pedido.setNumero(500);
        pedido.setNumeroNotaFiscal("000123");
        pedido.setDataEntrega(new Date());
        pedido.setDataEmissao(new Date());
        new PedidoDAO(context).inserirPedido(Collections.singletonList(pedido), 1);

        DBHelper dbHelper = new DBHelper(context);
        // onUpgrade from 19 to 20 is called by hand on the open database, as Android calls it when
        // the version rises; the rows written above must still be readable afterwards.
        dbHelper.onUpgrade(dbHelper.getWritableDatabase(), 19, 20);
        dbHelper.close();

        assertEquals("ARROZ 1KG", new ProdutoDAO(context).buscarProdutoPLU(1, 10).getDescricao());
        // The order is read back by its store, and its invoice number keeps the leading zeros of
        // the text it was saved with.
        assertEquals("000123", new PedidoDAO(context).listaPedido(1).get(0).getNumeroNotaFiscal());
    }

    @Test
    public void balancoWithItemsIsCountedAndZeroed() {
        BalancoDAO balancoDAO = new BalancoDAO(context);
        // The balanço is built with 1 and 7 and no items; the checks below address it by those two
        // numbers.
        Balanco balanco = new Balanco(1, 7, "GERAL", new ArrayList<>());
        balancoDAO.inserirBlanco(Collections.singletonList(balanco));
        // Adding PLUs 10 and 20 makes 10 part of the balanço while 30 is not, and getListPLU
        // returns them in the order they were added.
        balancoDAO.inserirItensBalanco(Arrays.asList(10, 20), balanco);

        assertTrue(balancoDAO.existesBalanco(1));
        assertFalse(balancoDAO.existesBalanco(2));
        assertTrue(balancoDAO.existesItensBalanco(1, 7));
        assertFalse(balancoDAO.naoExistePluBalanco(1, 7, 10));
        assertTrue(balancoDAO.naoExistePluBalanco(1, 7, 30));
        assertEquals(Arrays.asList(10, 20), balancoDAO.getListPLU(balanco));
        assertFalse(balancoDAO.verificarContagemIniciada(1, 7));

        // Counting 5.5 units of PLU 10 marks the count as started, and verificarPluBalanco returns
        // that quantity.
        new ContagemProdutoDAO(context).inserirProdutoContado(new ProdutoContagem(10, 5.5), 1, 7);
        assertTrue(balancoDAO.verificarContagemIniciada(1, 7));
        assertEquals(5.5, balancoDAO.verificarPluBalanco(1, 7, 10), 0.0001);

        // Zeroing drops what was counted but keeps the balanço's items.
        balancoDAO.zerarContagem(1, 7);
        assertFalse(balancoDAO.verificarContagemIniciada(1, 7));
        assertTrue(balancoDAO.existesItensBalanco(1, 7));

        // Deleting balanço 1 removes its header, yet the assertion below shows its items stay in
        // the database.
        balancoDAO.excluirBalanco(1);
        assertFalse(balancoDAO.existesBalanco(1));
        assertTrue(balancoDAO.existesItensBalanco(1, 7));
    }
}
