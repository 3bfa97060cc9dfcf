package br.com.zenrebex.hipcontagem.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;

/**
 * The replacement for the shop's back-end API (stubs/server), started on 127.0.0.1, read through
 * the app's own TaskRest and JsonParser into the model classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServerRestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private String base;

    @Before
    public void startServer() throws Exception {
        api = new ApiServer();
        api.start(0);
        base = api.getBaseUrl();
    }

    @After
    public void stopServer() {
        api.stop();
    }

    /** Runs one GET through TaskRest and hands back the body, failing on an error. */
    private String get(String path) throws Exception {
        String[] resultado = new String[2];
        new TaskRest(TaskRest.RequestMethod.GET, new HandlerTaskAdapter() {
            @Override
            public void onSuccess(String valueRead) {
                resultado[0] = valueRead;
            }

            @Override
            public void onError(Exception error) {
                resultado[1] = error.getMessage();
            }
        }, context).execute(base + path).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(resultado[1]);
        return resultado[0];
    }

    @Test
    public void balancosOfAStoreReachTheModel() throws Exception {
        List<Balanco> balancos = new JsonParser<>(Balanco.class).toList(
                get("/api/Balanco/GetBalancosDetails?loja=1&macaddress=AA:BB&serial=S1"), Balanco[].class);

        // Store 1 has balanços 10 and 11 open; 12 is closed and store 2's are left out.
        assertEquals(2, balancos.size());
        assertEquals(1, balancos.get(0).getLoja());
        assertEquals(10, balancos.get(0).getCodigo());
        assertEquals("BALANCO MERCEARIA", balancos.get(0).getDescricao());
        assertEquals(Arrays.asList(1002, 1003), balancos.get(0).getCodigoPluList());
        assertEquals(11, balancos.get(1).getCodigo());
        assertEquals(Arrays.asList(1001, 2001), balancos.get(1).getCodigoPluList());
    }

    @Test
    public void pedidoDatesComeInTheAppsFormat() throws Exception {
        List<Pedido> pedidos = new JsonParser<>(Pedido.class).toList(
                get("/api/Pedido/GetPedidos?loja=1&macaddress=AA:BB&serial=S1"), Pedido[].class);

        Pedido pedido = pedidos.get(0);
        assertEquals(4501, pedido.getNumero());
        assertEquals('C', pedido.getTipo());
        assertEquals(new SimpleDateFormat(JsonParser.FORMATO_DATA).parse("2024-05-10T08:30:00"), pedido.getDataEmissao());
    }
}
