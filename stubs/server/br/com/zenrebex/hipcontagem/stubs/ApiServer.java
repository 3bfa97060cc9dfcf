/*
 * Replacement for the shop's back-end API (the server the app calls over HTTP, which can't be
 * had), used by the tests and by the README's standalone start: every endpoint the app calls,
 * answering from a small data file of a shop (stubs/server/loja.json) and keeping what the app
 * sends in memory. The device licence stays in force: POST /token always refuses, as does
 * GET /api/Login/GetExpiration, and the data endpoints don't check the Authorization header.
 *
 * In a test: ApiServer api = new ApiServer(); int porta = api.start(0); ... api.stop();
 * Standalone: stubs/server/run.sh [port] [data file], or java ... ApiServer [port] [data file].
 */
package br.com.zenrebex.hipcontagem.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP side: binds 127.0.0.1, routes "METHOD path" (paths compared without case, as the real
 * server does) to the handlers of {@link RotasLoja}, and writes errors the way the app reads them:
 * a GET error is a JSON model.CapturaErro (TaskRest throws its ExceptionMessage), a POST error is a
 * 400 whose plain-text body TaskRest turns into the exception message.
 */
public class ApiServer {

    /** Data file used when none is given: system property hipcontagem.stub.dados, or this path. */
    public static final String ARQUIVO_PADRAO = "stubs/server/loja.json";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final DadosLoja dados;
    private final Map<String, Map<String, Rota>> rotas = new HashMap<>();
    private HttpServer server;

    public ApiServer() throws IOException {
        this(Paths.get(System.getProperty("hipcontagem.stub.dados", ARQUIVO_PADRAO)));
    }

    public ApiServer(Path arquivoDados) throws IOException {
        dados = new DadosLoja(arquivoDados);
        new RotasLoja(dados).registrar(this);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port bound. */
    public synchronized int start(int porta) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/", this::atender);
        server.start();
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the address the app's "local" server choice is given. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The shop the server answers from, with what it has received so far. */
    public DadosLoja dados() {
        return dados;
    }

    /** args: [port, default 8099] [data file, default stubs/server/loja.json]. */
    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        ApiServer api = args.length > 1 ? new ApiServer(Paths.get(args[1])) : new ApiServer();
        api.start(porta);
        System.out.println("Replacement for the shop's back-end API listening on " + api.getBaseUrl());
    }

    // ---- routing ----

    interface Rota {
        Resposta atender(Requisicao requisicao);
    }

    void rota(String metodo, String caminho, Rota rota) {
        rotas.computeIfAbsent(caminho.toLowerCase(Locale.ROOT), c -> new HashMap<>()).put(metodo, rota);
    }

    private void atender(HttpExchange troca) throws IOException {
        String metodo = troca.getRequestMethod();
        Resposta resposta;
        try {
            Requisicao requisicao = new Requisicao(metodo, troca.getRequestURI().getRawQuery(),
                    new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Rota> porMetodo = rotas.get(troca.getRequestURI().getPath().toLowerCase(Locale.ROOT));
            if (porMetodo == null) {
                throw new ErroRequisicao(404, "No HTTP resource was found that matches the request URI '"
                        + troca.getRequestURI() + "'.");
            }
            Rota rota = porMetodo.get(metodo);
            if (rota == null) {
                throw new ErroRequisicao(405, "The requested resource does not support http method '" + metodo + "'.");
            }
            synchronized (dados) {
                resposta = rota.atender(requisicao);
            }
        } catch (ErroRequisicao e) {
            resposta = erro(metodo, e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            resposta = erro(metodo, 500, "Erro no servidor: " + e);
        }
        byte[] corpo = resposta.corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", resposta.tipo);
        troca.sendResponseHeaders(resposta.status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    private static Resposta erro(String metodo, int status, String mensagem) {
        if ("GET".equals(metodo)) {
            JsonObject erro = new JsonObject();
            erro.addProperty("Message", mensagem);
            erro.addProperty("ExceptionMessage", mensagem);
            return new Resposta(status, GSON.toJson(erro), Resposta.JSON);
        }
        return new Resposta(status, mensagem, "text/plain; charset=utf-8");
    }

    // ---- requests and answers ----

    /** Thrown by a handler for a request it can't use: the status and the message for the app. */
    static class ErroRequisicao extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ErroRequisicao(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    static class Resposta {
        static final String JSON = "application/json; charset=utf-8";
        final int status;
        final String corpo;
        final String tipo;

        Resposta(int status, String corpo, String tipo) {
            this.status = status;
            this.corpo = corpo;
            this.tipo = tipo;
        }

        static Resposta json(JsonElement corpo) {
            return new Resposta(200, GSON.toJson(DadosLoja.publico(corpo)), JSON);
        }

        /** 200 with no body: what the app reads as "everything accepted". */
        static Resposta vazia() {
            return new Resposta(200, "", JSON);
        }
    }

    static class Requisicao {
        final String metodo;
        final Map<String, String> query = new LinkedHashMap<>();
        final String corpo;

        Requisicao(String metodo, String queryBruta, String corpo) {
            this.metodo = metodo;
            this.corpo = corpo;
            if (queryBruta != null) {
                for (String par : queryBruta.split("&")) {
                    int igual = par.indexOf('=');
                    String nome = igual < 0 ? par : par.substring(0, igual);
                    String valor = igual < 0 ? "" : par.substring(igual + 1);
                    query.put(decodificar(nome).toLowerCase(Locale.ROOT), decodificar(valor));
                }
            }
        }

        private static String decodificar(String texto) {
            try {
                return URLDecoder.decode(texto, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return texto;
            }
        }

        String texto(String nome) {
            String valor = query.get(nome.toLowerCase(Locale.ROOT));
            if (valor == null || valor.isEmpty()) {
                throw new ErroRequisicao(400, "Parâmetro " + nome + " não informado.");
            }
            return valor;
        }

        int inteiro(String nome) {
            try {
                return Integer.parseInt(texto(nome).trim());
            } catch (NumberFormatException e) {
                throw new ErroRequisicao(400, "Parâmetro " + nome + " inválido: " + query.get(nome.toLowerCase(Locale.ROOT)));
            }
        }

        boolean booleano(String nome) {
            String valor = texto(nome).trim();
            if (!valor.equalsIgnoreCase("true") && !valor.equalsIgnoreCase("false")) {
                throw new ErroRequisicao(400, "Parâmetro " + nome + " inválido (true ou false): " + valor);
            }
            return Boolean.parseBoolean(valor);
        }

        /** A day as the app sends it: yyyy-MM-dd. */
        LocalDate dia(String nome) {
            try {
                return LocalDate.parse(texto(nome).trim());
            } catch (DateTimeParseException e) {
                throw new ErroRequisicao(400, "Parâmetro " + nome + " inválido (aaaa-mm-dd): " + query.get(nome.toLowerCase(Locale.ROOT)));
            }
        }

        /** The JSON object in the body; 400 when there is none. */
        JsonObject objeto() {
            try {
                JsonElement lido = JsonParser.parseString(corpo);
                if (lido.isJsonObject()) return lido.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new ErroRequisicao(400, "O corpo da requisição não é um JSON válido: " + e.getMessage());
            }
            throw new ErroRequisicao(400, "O corpo da requisição deve ser um objeto JSON.");
        }
    }
}
