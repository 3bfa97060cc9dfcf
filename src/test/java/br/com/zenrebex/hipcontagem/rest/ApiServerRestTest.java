/*
 * Checks that the ApiServer's answers, built from its data file, parse through the app's
 * JsonParser into the model classes with the values the tests expect. Each test starts its own
 * server on loopback and stops it afterwards. Apoio.get reads the body of a path from that server.
 */
package br.com.zenrebex.hipcontagem.rest;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.JsonParser;

/**
 * The replacement for the shop's back-end API (stubs/server), started on 127.0.0.1, read through
 * the app's own TaskRest and JsonParser into the model classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServerRestTest {

    private ApiServer api;

    @Before
    public void startServer() throws Exception {
        // Started again for each test, so nothing one test sends stays on the server for the next.
        api = Apoio.servidor();
    }

    @After
    public void stopServer() {
        Apoio.parar(api);
    }

    @Test
    public void balancosOfAStoreReachTheModel() throws Exception {
        // toList is given the array type Balanco[].class so the JSON array maps onto the model.
        List<Balanco> balancos = new JsonParser<>(Balanco.class).toList(
                Apoio.get("/api/Balanco/GetBalancosDetails?loja=1&macaddress=AA:BB&serial=S1"), Balanco[].class);

        // Store 1 has balanços 10 and 11 open; 12 is closed and store 2's are left out.
        assertEquals(2, balancos.size());
        assertEquals(1, balancos.get(0).getLoja());
        assertEquals(10, balancos.get(0).getCodigo());
        assertEquals("BALANCO MERCEARIA", balancos.get(0).getDescricao());
        // The PLU list of each balanço arrives as a list of integers, in the data file's order.
        assertEquals(Arrays.asList(1002, 1003), balancos.get(0).getCodigoPluList());
        assertEquals(11, balancos.get(1).getCodigo());
        assertEquals(Arrays.asList(1001, 2001), balancos.get(1).getCodigoPluList());
    }

    @Test
    public void pedidoDatesComeInTheAppsFormat() throws Exception {
        List<Pedido> pedidos = new JsonParser<>(Pedido.class).toList(
                Apoio.get("/api/Pedido/GetPedidos?loja=1&macaddress=AA:BB&serial=S1"), Pedido[].class);

        // Order 4501 is the store's first order; its type arrives as the char 'C'.
        Pedido pedido = pedidos.get(0);
        assertEquals(4501, pedido.getNumero());
        assertEquals('C', pedido.getTipo());
        // The expected date is parsed with the app's own FORMATO_DATA, so the test holds whatever
        // that pattern is.
        assertEquals(new SimpleDateFormat(JsonParser.FORMATO_DATA).parse("2024-05-10T08:30:00"), pedido.getDataEmissao());
    }
}
