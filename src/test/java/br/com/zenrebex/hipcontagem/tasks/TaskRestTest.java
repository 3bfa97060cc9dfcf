/*
 * Checks how TaskRest, reached through Apoio.executar, turns HTTP answers into its result array.
 * As these tests read it, index 0 holds the body and index 1 the error message. A JDK HttpServer
 * on a free loopback port gives each path a fixed status and body, so success, a 400 with plain
 * text, a 500 on POST, a 500 on GET with an empty ExceptionMessage, and a POST without a body can
 * each be tried.
 */
package br.com.zenrebex.hipcontagem.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.zenrebex.hipcontagem.Apoio;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TaskRestTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request method, to show that GET really arrives as GET.
        server.createContext("/ok", exchange -> responder(exchange, 200, "{\"metodo\":\"" + exchange.getRequestMethod() + "\"}"));
        server.createContext("/eco", exchange -> responder(exchange, 200,
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/invalido", exchange -> responder(exchange, 400, "Loja inexistente"));
        server.createContext("/falha", exchange -> responder(exchange, 500, "{\"ExceptionMessage\":\"NullReference\"}"));
        server.createContext("/vazio", exchange -> responder(exchange, 500, "{\"ExceptionMessage\":\"\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once with no grace delay, so the next test can start its own server.
        server.stop(0);
    }

    private static void responder(com.sun.net.httpserver.HttpExchange exchange, int codigo, String corpo) throws java.io.IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        // The length sent is the byte count of the UTF-8 body, which differs from the string's
        // length once the text has accented characters.
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String[] executar(TaskRest.RequestMethod metodo, String... params) throws Exception {
        return Apoio.executar(metodo, "bearer abc", params);
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        assertEquals("{\"metodo\":\"GET\"}", executar(TaskRest.RequestMethod.GET, base + "/ok")[0]);
        assertEquals("{\"a\":1}", executar(TaskRest.RequestMethod.POST, base + "/eco", "{\"a\":1}")[0]);
    }

    @Test
    public void errorsBecomeTheMessagesTaskRestGives() throws Exception {
        String[] invalido = executar(TaskRest.RequestMethod.POST, base + "/invalido", "{}");
        // On a 400 there is no body in slot 0, and the server's plain text becomes the message.
        assertNull(invalido[0]);
        assertEquals("Loja inexistente", invalido[1]);
        // The 500's ExceptionMessage does not reach the caller on POST; TaskRest gives its generic
        // message with the status code.
        assertEquals("Erro no POST, código de resposta: 500", executar(TaskRest.RequestMethod.POST, base + "/falha", "{}")[1]);
        // An empty ExceptionMessage on GET falls back to the same generic form.
        assertEquals("Erro no GET, código de resposta: 500", executar(TaskRest.RequestMethod.GET, base + "/vazio")[1]);
        // A POST with no body parameter is refused before any request, with the missing parameter
        // message.
        assertEquals("Está faltando um parâmetro para a execução do método",
                executar(TaskRest.RequestMethod.POST, base + "/eco")[1]);
    }
}
