/*
 * Creates and migrates the app's SQLite file through Android's SQLiteOpenHelper. onCreate builds
 * 36 tables and an index on produto(descricao). onUpgrade keeps the rows of those tables while
 * rebuilding them from onCreate: it copies each table into a backup named with the old version as
 * suffix, drops and recreates the live tables, copies the rows back, and drops the backups. A
 * failure in the first copy drops the backups, and a failure in the copy-back drops the new tables
 * and renames the backups into their place. Either way the error is logged through PrefsUtil with
 * the stored Context and rethrown.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Classe usada para gerenciar operações com o banco de dados.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file handed to SQLiteOpenHelper, which resolves it inside the app's
     * private database directory. Pointing this at another name opens a different file, which
     * starts empty and goes through onCreate instead of onUpgrade, leaving the old file and its
     * data where they were.
     */
    private static final String DB_NAME = "hipcontagem.db";
    /**
     * Schema version stored in the file. If a file opened by this helper holds a lower number,
     * SQLiteOpenHelper calls onUpgrade with both numbers. For example, a file at 19 opened with 20
     * triggers onUpgrade(db, 19, 20), and its backups are then named usuario19, loja19 and so on.
     * A file with no version yet goes through onCreate and is stamped 20. Raising this value is
     * what carries a changed onCreate schema to devices that already have the file.
     */
    public static final int DB_VERSION = 20;
    /**
     * Held for the upgrade path: both catch blocks in onUpgrade pass it to PrefsUtil.geradorLogs
     * when a copy step fails.
     */
    private final Context context;

    /**
     * Only records the arguments. SQLiteOpenHelper opens or creates the file lazily, on the first
     * getWritableDatabase or getReadableDatabase call, and onCreate, onUpgrade or onDowngrade runs
     * at that moment rather than here.
     */
    public DBHelper(Context context) {
        // The null cursor factory makes queries on this database return the platform's default
        // cursor type.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Runs when the file has no schema yet, and again from onUpgrade after DeletarBancoNovo has
     * dropped the live tables. Every table statement uses IF NOT EXISTS, so a table already
     * present is left as it is instead of raising an error. A changed definition here therefore
     * reaches existing installs only through the drop-and-rebuild in onUpgrade. SQLiteOpenHelper
     * runs this inside a transaction and stores the version only after it returns normally, so a
     * failing statement leaves the file without a version and onCreate runs again on the next
     * open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // produto holds one row per store and PLU. Because of UNIQUE(codigo_loja,plu), a second
        // plain INSERT of, say, store 1 with PLU 500 fails with a constraint error, so writers
        // must update or replace an existing pair instead of inserting it again. The string is
        // only built here; it runs further down, after codigo_barras.
        String createInventarioSQL = "Create table if not exists produto(" +
                "codigo_loja INTEGER," +
                "plu INTEGER," +
                "qtd_embalagem NUMERIC," +
                "qtd_estoque NUMERIC," +
                "descricao TEXT," +
                "tem_familia BOOL," +
                "prod_pesado BOOL," +
                "vend_uni BOOL, " +
                "prod_bloqueado TEXT," +
                "prod_endereco TEXT," +
                "valor_uni NUMERIC," +
                "UNIQUE(codigo_loja,plu));";

        // The drop and create pair around the produto(descricao) index lets onCreate run more than
        // once on the same file. The create statement has no IF NOT EXISTS, so without the drop
        // just before it a repeat run would fail on an index that is already there.
        String dropIndexEstoqueSQL = "DROP INDEX IF EXISTS \"\";";
        String createIndexEstoqueSQL = "CREATE INDEX \"\" " +
                "ON produto(descricao); ";

        // SQLite has no boolean type. A column declared BOOL gets NUMERIC affinity, so the flags
        // in usuario and in the other tables are stored as numbers such as 0 and 1. usuario has no
        // key or UNIQUE clause, so nothing in the schema stops two rows with the same user_name.
        db.execSQL("Create table if not exists usuario(" +
                "user_name TEXT," +
                "password TEXT," +
                "lojas TEXT," +
                "balanco BOOL," +
                "pedido BOOL," +
                "auditoria_gondola BOOL," +
                "pesquisa_preco BOOL," +
                "alteracao BOOL," +
                "config BOOL);");
        // loja has no key or UNIQUE clause either, so the same codigo_loja can appear in more than
        // one row; readers that expect one row per store depend on how rows are written.
        db.execSQL("Create table if not exists loja(" +
                "codigo_loja INTEGER," +
                "habilitado_separacao_duas_etapas BOOL," +
                "nome TEXT);");

        // codigo_barras has no key, so one plu can have several rows, each with its own cod_barra,
        // qtd_embalagem and data_alteracao.
        db.execSQL("Create table if not exists codigo_barras(" +
                "plu INTEGER," +
                "data_alteracao INTEGER," +
                "qtd_embalagem INTEGER," +
                "descricao TEXT," +
                "cod_barra INTEGER );");
        // produto must exist before the two index statements that follow, which is why it is
        // executed here rather than where its SQL string was built.
        db.execSQL(createInventarioSQL); //produto
        db.execSQL(dropIndexEstoqueSQL);
        db.execSQL(createIndexEstoqueSQL);
        // Neither produto_pre_contagem nor the balanco tables below have a key or UNIQUE clause.
        // Repeated inserts of the same codigo_balanco, store and plu therefore add rows instead of
        // replacing one, and any summing or replacing is left to the writers.
        db.execSQL("Create table if not exists produto_pre_contagem(" +
                "codigo_balanco INTEGER," +
                "codigo_loja INTEGER," +
                "plu INTEGER," +
                "quantidade NUMERIC " +
                ");");
        // AUTOINCREMENT makes SQLite hand out ids above the largest one the table has ever held,
        // tracked in sqlite_sequence, so ids of deleted history rows are not reused. A row
        // inserted with an explicit larger id, as onUpgrade does when it copies rows back, raises
        // that counter too: after copying ids up to 57, the next automatic id is 58.
        db.execSQL("Create table if not exists historico_pre_contagem(" +
                "id_historico_pre_contagem INTEGER primary key autoincrement," +
                "exibi_historico INTEGER," +
                "codigo_loja INTEGER," +
                "codigo_balanco INTEGER," +
                "descricao_balanco TEXT," +
                "data_envio INTEGER);");
        // Each historico_produto_pre_contagem row points at its header through
        // id_historico_pre_contagem. SQLite checks foreign key clauses like this one only while
        // foreign key enforcement is switched on for the connection. This helper does not switch
        // it on, so the link is held only by the values the writers store.
        db.execSQL("Create table if not exists historico_produto_pre_contagem(" +
                "id_historico_pre_contagem INTEGER," +
                "plu INTEGER," +
                "enviado BOOL," +
                "quantidade NUMERIC," +
                "foreign key(id_historico_pre_contagem) references historico_pre_contagem(id_historico_pre_contagem)" +
                ");");
        // balanco has no key, so the pair codigo_balanco and codigo_loja may repeat.
        db.execSQL("Create table if not exists balanco(" +
                        "codigo_balanco INTEGER," +
                        "codigo_loja INTEGER," +
                        "descricao TEXT" +
                        ");"
        );
        // Same layout as produto_pre_contagem: one quantidade per balanco, store and plu, with no
        // UNIQUE clause to merge repeats.
        db.execSQL("Create table if not exists produto_balanco(" +
                        "codigo_balanco INTEGER," +
                        "codigo_loja INTEGER," +
                        "plu INTEGER," +
                        "quantidade NUMERIC" +
                        ");"
        );
        // historico_balanco and historico_produto_balanco form a header-and-lines pair joined by
        // id_historico_balanco, in the same pattern as the pre_contagem history tables above. The
        // header has no exibi_historico column, unlike the other history headers.
        db.execSQL("Create table if not exists historico_balanco(" +
                        "id_historico_balanco INTEGER primary key autoincrement," +
                        "codigo_loja INTEGER," +
                        "codigo_balanco INTEGER," +
                        "data_envio INTEGER" +
                        ");"
        );
        db.execSQL("Create table if not exists historico_produto_balanco(" +
                        "id_historico_balanco INTEGER," +
                        "plu INTEGER," +
                        "enviado BOOL," +
                        "quantidade NUMERIC," +
                        "foreign key(id_historico_balanco) references historico_balanco(id_historico_balanco)" +
                        ");"
        );
        // pedido_selecionado has its own autoincrement id, while numero_pedido,
        // sequencia_numero_pedido and codigo_loja repeat the identity used by pedido. With no
        // UNIQUE clause, the same pedido can be listed twice.
        db.execSQL("Create table if not exists pedido_selecionado(" +
                        "id_pedido_selecionado INTEGER primary key autoincrement," +
                        "numero_pedido INTEGER," +
                        "sequencia_numero_pedido INTEGER," +
                        "codigo_loja INTEGER" +
                        ");"
        );
        // A pedido is located by codigo_loja, numero and sequencia_numero, but no UNIQUE clause
        // covers them. numero_agrupador has DEFAULT (0), so an insert that leaves it out stores 0;
        // other columns left out of an insert become NULL.
        db.execSQL("Create table if not exists pedido(" +
                        "codigo_loja INTEGER," +
                        "numero INTEGER," +
                        "sequencia_numero INTEGER," +
                        "numero_nota_fiscal TEXT," +
                        "cod_loja_entrega INTEGER," +
                        "cod_loja_origem INTEGER," +
                        "cod_loja_destino INTEGER," +
                        "cod_loja_transferencia INTEGER," +
                        "numero_agrupador INTEGER DEFAULT (0)," +
                        "razao_social TEXT," +
                        "fantasia TEXT," +
                        "tipo INTEGER," +
                        "valor NUMERIC," +
                        "data_entrega INTEGER," +
                        "data_emissao INTEGER" +
                        ");"
        );
        // The UNIQUE clause allows one row per pedido (numero, sequencia_numero, codigo_loja) and
        // plu. For example, inserting plu 500 twice for pedido 10, sequence 1, store 3 fails on
        // the second insert with a constraint error.
        db.execSQL("Create table if not exists item_pedido(" +
                        "numero INTEGER," +
                        "sequencia_numero INTEGER," +
                        "codigo_loja INTEGER," +
                        "plu INTEGER," +
                        "rateio NUMERIC," +
                        "quantidade_dia_validade INTEGER," +
                        "quantidade_conferida NUMERIC," +
                        "data_validade INTEGER," +
                        "UNIQUE(numero,sequencia_numero,codigo_loja,plu)" +
                        ");"

        );
        // Unlike item_pedido, validade_produto has no UNIQUE clause. One item of a pedido can
        // therefore carry several rows, each with its own quantidade_conferida, data_validade and
        // lote, told apart by id_validade_produto.
        db.execSQL("Create table if not exists validade_produto(" +
                        "id_validade_produto INTEGER primary key autoincrement," +
                        "numero INTEGER," +
                        "sequencia_numero INTEGER," +
                        "codigo_loja INTEGER," +
                        "plu INTEGER," +
                        "quantidade_conferida NUMERIC," +
                        "data_validade INTEGER," +
                        "lote TEXT" +
                        ");"
        );
        // numero is TEXT here but INTEGER in pedido. Under TEXT affinity a number written into
        // this column is stored as text, so 10 becomes '10'.
        db.execSQL("Create table if not exists historico_pedido(" +
                        "id_historico_pedido INTEGER primary key autoincrement," +
                        "exibi_historico INTEGER," +
                        "codigo_loja INTEGER," +
                        "numero TEXT," +
                        "data_envio INTEGER" +
                        ");"
        );
        // historico_item_pedido has its own autoincrement id because historico_validade_produto
        // points at it. Order history therefore has three levels: the historico_pedido header, its
        // item lines, and the validity lots of each line.
        db.execSQL("Create table if not exists historico_item_pedido(" +
                        "id_historico_item_pedido INTEGER primary key autoincrement," +
                        "id_historico_pedido INTEGER," +
                        "plu INTEGER," +
                        "enviado BOOL," +
                        "quantidade_conferida NUMERIC," +
                        "data_validade INTEGER," +
                        "foreign key(id_historico_pedido) references historico_pedido(id_historico_pedido)" +
                        ");"
        );
        // This table has no id of its own, so its rows are reached only through
        // id_historico_item_pedido.
        db.execSQL("Create table if not exists historico_validade_produto(" +
                        "id_historico_item_pedido INTEGER," +
                        "quantidade_conferida NUMERIC," +
                        "data_validade INTEGER," +
                        "lote TEXT," +
                        "foreign key(id_historico_item_pedido) references historico_item_pedido(id_historico_item_pedido)" +
                        ");"
        );
        // id is a plain INTEGER, not a primary key, so two concorrente rows may share an id, even
        // within the same store.
        db.execSQL("Create table if not exists concorrente(" +
                        "id INTEGER," +
                        "codigo_loja INTEGER," +
                        "nome TEXT);"
        );
        // pesquisa_preco is a survey header against one concorrente. produto_pesquisa rows repeat
        // id_pesquisa_preco, id_concorrente and codigo_loja as plain values, with no foreign key
        // clause back to the header.
        db.execSQL("Create table if not exists pesquisa_preco(" +
                        "id_pesquisa_preco INTEGER primary key autoincrement," +
                        "id_concorrente INTEGER," +
                        "codigo_loja INTEGER," +
                        "data_inicio INTEGER," +
                        "nome TEXT);"
        );
        db.execSQL("Create table if not exists produto_pesquisa(" +
                        "id_produto_pesquisa INTEGER primary key autoincrement," +
                        "id_pesquisa_preco INTEGER," +
                        "id_concorrente INTEGER," +
                        "codigo_loja INTEGER," +
                        "data_pesquisa INTEGER," +
                        "atuliza_familia BOOL," +
                        "plu INTEGER," +
                        "preco NUMERIC " +
                        ");"
        );
        // UNIQUE(codigo_loja,data) allows one row per store and data value. Inserting a second row
        // for the same pair fails, so starting a survey for a pair already present means reusing
        // the existing id_pesquisa_preco_hipcow.
        db.execSQL("Create table if not exists pesquisa_preco_hipcow(" +
                        "id_pesquisa_preco_hipcow INTEGER primary key autoincrement," +
                        "codigo_loja INTEGER," +
                        "data INTEGER," +
                        "UNIQUE(codigo_loja,data));"

        );
        // id_pesquisa_preco_hipcow is declared with no type. SQLite gives such a column no type
        // affinity and keeps each value in the storage class it was written with, unlike the
        // INTEGER id columns elsewhere.
        db.execSQL("Create table if not exists item_pesquisa_hipcow(" +
                        "id_pesquisa_preco_hipcow," +
                        "plu INTEGER," +
                        "departamento INTEGER," +
                        "plu_add BOOL);"
        );
        // novo_produto is separate from produto. It is keyed by its own autoincrement id, records
        // cod_barra, descricao, data and preco, and has no codigo_loja or plu column.
        db.execSQL("Create table if not exists novo_produto(" +
                        "id_novo_produto INTEGER primary key autoincrement," +
                        "cod_barra INTEGER," +
                        "descricao TEXT," +
                        "data INTEGER," +
                        "preco NUMERIC);"
        );
        // SQLite accepts a foreign key that names a table not yet created, so
        // historico_produto_pesquisa can be created before historico_pesquisa, which it
        // references.
        db.execSQL("Create table if not exists historico_produto_pesquisa(" +
                        "id_historico_pesquisa INTEGER," +
                        "data_pesquisa INTEGER," +
                        "atuliza_familia BOOL," +
                        "plu INTEGER," +
                        "enviado BOOL," +
                        "preco NUMERIC," +
                        "foreign key(id_historico_pesquisa) references historico_pesquisa(id_historico_pesquisa)"
                        + ");"
        );
        db.execSQL("Create table if not exists historico_pesquisa(" +
                        "id_historico_pesquisa INTEGER primary key autoincrement," +
                        "id_pesquisa_preco INTEGER," +
                        "id_concorrente INTEGER," +
                        "exibi_historico INTEGER," +
                        "codigo_loja INTEGER," +
                        "data_inicio INTEGER," +
                        "data_envio INTEGER);"
        );
        // coleta_dado is a collection header with an autoincrement id, and coleta_dado_produto
        // rows point at it. The history pair below has the same header-and-lines shape, with
        // data_envio and arquivo_gerado added to the header.
        db.execSQL("Create table if not exists coleta_dado(" +
                "id_coleta_dado INTEGER primary key autoincrement," +
                "codigo_loja INTEGER," +
                "data_coleta_dado INTEGER," +
                "codigo_loja_destino INTEGER," +
                "nome TEXT);"
        );
        // quantidade is NUMERIC while quantidade_embalagem is INTEGER. A fractional amount such as
        // 1.5 is kept in quantidade, and integer affinity still stores 1.5 as a real in
        // quantidade_embalagem, because it converts only values that lose nothing.
        db.execSQL("Create table if not exists coleta_dado_produto(" +
                "id_coleta_dado INTEGER," +
                "codigo_loja INTEGER," +
                "plu INTEGER," +
                "data_validade INTEGER," +
                "quantidade NUMERIC," +
                "quantidade_embalagem INTEGER," +
                "foreign key(id_coleta_dado) references coleta_dado(id_coleta_dado)" +
                ");"
        );
        // historico_coleta_dado repeats the header fields of coleta_dado, including
        // id_coleta_dado, instead of pointing at it with a foreign key. A history row therefore
        // does not depend on the matching coleta_dado row still existing.
        db.execSQL("Create table if not exists historico_coleta_dado(" +
                "id_historico_coleta_dado INTEGER primary key autoincrement," +
                "exibi_historico INTEGER," +
                "codigo_loja INTEGER," +
                "id_coleta_dado INTEGER," +
                "data_coleta_dado INTEGER," +
                "data_envio INTEGER," +
                "arquivo_gerado BOOL," +
                "codigo_loja_destino INTEGER," +
                "nome TEXT);"
        );

        db.execSQL("Create table if not exists historico_coleta_dado_produto(" +
                "id_historico_coleta_dado INTEGER," +
                "plu INTEGER," +
                "enviado BOOL," +
                "data_validade INTEGER," +
                "quantidade NUMERIC," +
                "quantidade_embalagem INTEGER," +
                "foreign key(id_historico_coleta_dado) references historico_coleta_dado(id_historico_coleta_dado)" +
                ");"
        );

        // separacao carries its own autoincrement id_separacao and a separate
        // id_separacao_servico. pedido_selecionado_separacao links pedidos to a separacao through
        // id_separacao. The three BOOL columns and habilitado_duas_etapas are stored per separacao
        // rather than per pedido.
        db.execSQL("Create table if not exists separacao(" +
                "id_separacao INTEGER primary key autoincrement," +
                "id_separacao_servico INTEGER," +
                "codigo_loja INTEGER," +
                "data_criacao_separacao INTEGER," +
                "separacao_diverge BOOL," +
                "conferir_separacao BOOL," +
                "recontar_separacao BOOL," +
                "habilitado_duas_etapas BOOL," +
                "nome_separacao TEXT);"
        );

        db.execSQL("Create table if not exists pedido_selecionado_separacao(" +
                "id_separacao INTEGER," +
                "numero_pedido INTEGER," +
                "cod_loja_destino INTEGER," +
                "foreign key(id_separacao) references separacao(id_separacao)" +
                ");"
        );
        // pedido_separacao and item_pedido_separacao share numero, codigo_loja and
        // cod_loja_destino as their join columns. Neither has a key or UNIQUE clause, so repeated
        // loads add rows.
        db.execSQL("Create table if not exists pedido_separacao(" +
                "codigo_loja INTEGER," +
                "numero INTEGER," +
                "cod_loja_origem INTEGER," +
                "cod_loja_destino INTEGER," +
                "nome_loja_destino TEXT," +
                "data_entrega INTEGER," +
                "data_emissao INTEGER" +
                ");"
        );
        // TipoProduto is the only mixed-case column name. SQLite matches column names without
        // regard to case, so queries may spell it tipoproduto. Package counts are INTEGER and
        // quantities NUMERIC, as in coleta_dado_produto.
        db.execSQL("Create table if not exists item_pedido_separacao(" +
                "numero INTEGER," +
                "codigo_loja INTEGER," +
                "cod_loja_destino INTEGER," +
                "plu INTEGER," +
                "TipoProduto TEXT," +
                "quantidade_estoque NUMERIC," +
                "quantidade_embalagem INTEGER," +
                "quantidade_embalagem_separada INTEGER," +
                "quantidade_embalagem_conferida INTEGER," +
                "quantidade_separada NUMERIC," +
                "quantidade_conferida NUMERIC," +
                "quantidade_solicitada NUMERIC" +
                ");"
        );

        // pedido_dav keys each row by an autoincrement id, alongside numero_pedido_dav and
        // numero_pedido_web. quantidade_itens stores a count next to the item rows in
        // item_pedido_dav.
        db.execSQL("Create table if not exists pedido_dav(" +
                "id_pedido_dav INTEGER primary key autoincrement," +
                "codigo_loja INTEGER," +
                "numero_pedido_dav INTEGER," +
                "numero_pedido_web INTEGER," +
                "nome_cliente TEXT," +
                "email_cliente TEXT," +
                "fone1_cliente TEXT," +
                "fone2_cliente TEXT," +
                "quantidade_itens INTEGER," +
                "data INTEGER," +
                "UNIQUE (id_pedido_dav, codigo_loja, numero_pedido_dav)" +
                ");"
        );

        // excluir_item has DEFAULT (0), so an item inserted without it stores 0. The UNIQUE clause
        // allows one row per id_pedido_dav, sequencia_item, numero_pedido_dav, store and plu, so
        // reinserting the same item fails with a constraint error.
        db.execSQL("Create table if not exists item_pedido_dav(" +
                "id_pedido_dav INTEGER," +
                "sequencia_item INTEGER," +
                "numero_pedido_dav INTEGER," +
                "codigo_loja INTEGER," +
                "plu INTEGER," +
                "preco NUMERIC," +
                "quantidade_solicitada NUMERIC," +
                "quantidade_emb_solicitada INTEGER," +
                "quantidade_digitada NUMERIC," +
                "quantidade_emb_digitada INTEGER," +
                "pesado BOOL," +
                "excluir_item INTEGER DEFAULT (0)," +
                "UNIQUE (id_pedido_dav, sequencia_item, numero_pedido_dav, codigo_loja, plu )" +
                ");"
        );

    }

    /**
     * Rebuilds every table from onCreate while keeping its rows, in a fixed order: create 36
     * backup tables named with oldVersion as suffix, copy each live table into its backup, drop
     * the live tables, run onCreate, copy each backup back, and drop the backups. newVersion is
     * never read, so the same steps serve any jump, such as 17 to 20. Only the columns named in
     * the INSERT lists travel; a column added in onCreate starts as NULL or its DEFAULT. An
     * exception leaving this method stops SQLiteOpenHelper from storing the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        //Criando banco padrão com nome old(velho) concatenado no fim do nome
        String usuario_sql = "Create table if not exists usuario" + oldVersion + "(user_name TEXT,password TEXT,lojas TEXT,balanco BOOL,pedido BOOL,auditoria_gondola BOOL,pesquisa_preco BOOL,alteracao BOOL,config BOOL);";
        String loja_sql = "Create table if not exists loja" + oldVersion + "(codigo_loja INTEGER,habilitado_separacao_duas_etapas BOOL,nome TEXT);";
        // The backup definitions have no UNIQUE clause and no index. Apart from the autoincrement
        // primary keys, whose values come from tables where they are already unique, the first
        // copy has no constraint to break. These strings are only built here; they are executed
        // together below.
        String produto_sql = "Create table if not exists produto" + oldVersion + "(codigo_loja INTEGER,plu INTEGER,qtd_embalagem NUMERIC,qtd_estoque NUMERIC,descricao TEXT,tem_familia BOOL,prod_pesado BOOL,vend_uni BOOL, prod_bloqueado TEXT,prod_endereco TEXT,valor_uni NUMERIC);";
        String codigo_barras_sql = "Create table if not exists codigo_barras" + oldVersion + "(plu INTEGER,data_alteracao INTEGER,qtd_embalagem INTEGER,descricao TEXT,cod_barra INTEGER );";
        String produto_pre_contagem_sql = "Create table if not exists produto_pre_contagem" + oldVersion + "(codigo_balanco INTEGER,codigo_loja INTEGER,plu INTEGER,quantidade NUMERIC );";
        String historico_pre_contagem_sql = "Create table if not exists historico_pre_contagem" + oldVersion + "(id_historico_pre_contagem INTEGER primary key autoincrement,exibi_historico INTEGER,codigo_loja INTEGER,codigo_balanco INTEGER,descricao_balanco TEXT,data_envio INTEGER);";
        String historico_produto_pre_contagem_sql = "Create table if not exists historico_produto_pre_contagem" + oldVersion + "(id_historico_pre_contagem INTEGER,plu INTEGER,enviado BOOL,quantidade NUMERIC,foreign key(id_historico_pre_contagem) references historico_pre_contagem(id_historico_pre_contagem));";
        String balanco_sql = "Create table if not exists balanco" + oldVersion + "(codigo_balanco INTEGER,codigo_loja INTEGER,descricao TEXT);";
        String produto_balanco_sql = "Create table if not exists produto_balanco" + oldVersion + "(codigo_balanco INTEGER,codigo_loja INTEGER,plu INTEGER,quantidade NUMERIC );";
        String historico_balanco_sql = "Create table if not exists historico_balanco" + oldVersion + "(id_historico_balanco INTEGER primary key autoincrement,codigo_loja INTEGER,codigo_balanco INTEGER,data_envio INTEGER);";
        String historico_produto_balanco_sql = "Create table if not exists historico_produto_balanco" + oldVersion + "(id_historico_balanco INTEGER,plu INTEGER,enviado BOOL,quantidade NUMERIC,foreign key(id_historico_balanco) references historico_balanco(id_historico_balanco));";
        String pedido_sql = "Create table if not exists pedido" + oldVersion + "(" +
                "codigo_loja INTEGER," +
                "numero INTEGER," +
                "sequencia_numero INTEGER," +
                "numero_nota_fiscal TEXT," +
                "serie INTEGER," +
                "cod_loja_entrega INTEGER," +
                "cod_loja_origem INTEGER," +
                "cod_loja_destino INTEGER," +
                "cod_loja_transferencia INTEGER," +
                "numero_agrupador INTEGER DEFAULT (0)," +
                "razao_social TEXT," +
                "fantasia TEXT," +
                "tipo INTEGER," +
                "valor NUMERIC," +
                "data_entrega INTEGER," +
                "data_emissao INTEGER" +
                ");";
        String pedido_selecionado_sql = "Create table if not exists pedido_selecionado" + oldVersion + "(id_pedido_selecionado INTEGER primary key autoincrement," +
                "numero_pedido INTEGER," +
                "sequencia_numero_pedido INTEGER," +
                "codigo_loja INTEGER" +
                ");";
        String item_pedido_sql = "Create table if not exists item_pedido" + oldVersion + "(numero INTEGER," +
                "sequencia_numero INTEGER," +
                "codigo_loja INTEGER," +
                "plu INTEGER," +
                "rateio NUMERIC," +
                "quantidade_dia_validade INTEGER," +
                "quantidade_conferida NUMERIC," +
                "data_validade INTEGER" +
                ");";

        String validade_produto_sql = "Create table if not exists validade_produto" + oldVersion + "(id_validade_produto INTEGER primary key autoincrement,numero INTEGER,sequencia_numero INTEGER,codigo_loja INTEGER,plu INTEGER,quantidade_conferida NUMERIC,data_validade INTEGER,lote TEXT);";
        String historico_pedido_sql = "Create table if not exists historico_pedido" + oldVersion + "(id_historico_pedido INTEGER primary key autoincrement,exibi_historico INTEGER,codigo_loja INTEGER,numero TEXT,data_envio INTEGER);";
        String historico_item_pedido_sql = "Create table if not exists historico_item_pedido" + oldVersion + "(id_historico_item_pedido INTEGER primary key autoincrement,id_historico_pedido INTEGER,plu INTEGER,enviado BOOL,quantidade_conferida NUMERIC,data_validade INTEGER,foreign key(id_historico_pedido) references historico_pedido(id_historico_pedido));";
        String historico_validade_produto_sql = "Create table if not exists historico_validade_produto" + oldVersion + "(id_historico_item_pedido INTEGER,quantidade_conferida NUMERIC,data_validade INTEGER,lote TEXT,foreign key(id_historico_item_pedido) references historico_item_pedido(id_historico_item_pedido));";
        String concorrente_sql = "Create table if not exists concorrente" + oldVersion + "(id INTEGER,codigo_loja INTEGER,nome TEXT);";
        String pesquisa_preco_sql = "Create table if not exists pesquisa_preco" + oldVersion + "(id_pesquisa_preco INTEGER primary key autoincrement,id_concorrente INTEGER,codigo_loja INTEGER,data_inicio INTEGER,nome TEXT);";
        String pesquisa_preco_hipcow_sql = "Create table if not exists pesquisa_preco_hipcow" + oldVersion + "(id_pesquisa_preco_hipcow INTEGER primary key autoincrement,codigo_loja INTEGER,data INTEGER);";
        String item_pesquisa_hipcow_sql = "Create table if not exists item_pesquisa_hipcow" + oldVersion + "(id_pesquisa_preco_hipcow,plu INTEGER,departamento INTEGER,plu_add BOOL);";
        String novo_produto_sql = "Create table if not exists novo_produto" + oldVersion + "(id_novo_produto INTEGER primary key autoincrement,cod_barra INTEGER,descricao TEXT,data INTEGER,preco NUMERIC);";
        String produto_pesquisa_sql = "Create table if not exists produto_pesquisa" + oldVersion + "(id_produto_pesquisa INTEGER primary key autoincrement,id_pesquisa_preco INTEGER,id_concorrente INTEGER,codigo_loja INTEGER,data_pesquisa INTEGER,atuliza_familia BOOL,plu INTEGER,preco NUMERIC );";
        String historico_pesquisa_sql = "Create table if not exists historico_pesquisa" + oldVersion + "(id_historico_pesquisa INTEGER primary key autoincrement,id_pesquisa_preco INTEGER,id_concorrente INTEGER,exibi_historico INTEGER,codigo_loja INTEGER,data_inicio INTEGER,data_envio INTEGER);";
        String historico_produto_pesquisa_sql = "Create table if not exists historico_produto_pesquisa" + oldVersion + "(id_historico_pesquisa INTEGER,data_pesquisa INTEGER,atuliza_familia BOOL,plu INTEGER,enviado BOOL,preco NUMERIC,foreign key(id_historico_pesquisa) references historico_pesquisa(id_historico_pesquisa));";
        String coleta_dado_sql = "Create table if not exists coleta_dado" + oldVersion + "(id_coleta_dado INTEGER primary key autoincrement,codigo_loja INTEGER,data_coleta_dado INTEGER,codigo_loja_destino INTEGER,nome TEXT);";
        String coleta_dado_produto_sql = "Create table if not exists coleta_dado_produto" + oldVersion + "(id_coleta_dado INTEGER,codigo_loja INTEGER,plu INTEGER,data_validade INTEGER,quantidade NUMERIC,quantidade_embalagem INTEGER,foreign key(id_coleta_dado) references coleta_dado(id_coleta_dado));";
        String historico_coleta_dado_sql = "Create table if not exists historico_coleta_dado" + oldVersion + "(id_historico_coleta_dado INTEGER primary key autoincrement,exibi_historico INTEGER,codigo_loja INTEGER,id_coleta_dado INTEGER,data_coleta_dado INTEGER,data_envio INTEGER,arquivo_gerado BOOL,codigo_loja_destino INTEGER,nome TEXT);";
        String historico_coleta_dado_produto_sql = "Create table if not exists historico_coleta_dado_produto" + oldVersion + "(id_historico_coleta_dado INTEGER,plu INTEGER,enviado BOOL,data_validade INTEGER,quantidade NUMERIC,quantidade_embalagem INTEGER,foreign key(id_historico_coleta_dado) references historico_coleta_dado(id_historico_coleta_dado));";
        String separacao_sql = "Create table if not exists separacao" + oldVersion + "(id_separacao INTEGER primary key autoincrement," +
                "id_separacao_servico INTEGER," +
                "codigo_loja INTEGER," +
                "data_criacao_separacao INTEGER," +
                "separacao_diverge BOOL," +
                "conferir_separacao BOOL," +
                "recontar_separacao BOOL," +
                "habilitado_duas_etapas BOOL," +
                "nome_separacao TEXT);";
        String pedido_selecionado_separacao_sql = "Create table if not exists pedido_selecionado_separacao" + oldVersion + "(id_separacao INTEGER,numero_pedido INTEGER,cod_loja_destino INTEGER,foreign key(id_separacao) references separacao(id_separacao)" +
                ");";
        String pedido_separacao_sql = "Create table if not exists pedido_separacao" + oldVersion + "(" +
                "codigo_loja INTEGER," +
                "numero INTEGER," +
                "cod_loja_origem INTEGER," +
                "cod_loja_destino INTEGER," +
                "nome_loja_destino TEXT," +
                "data_entrega INTEGER," +
                "data_emissao INTEGER" +
                ");";
        String item_pedido_separacao_sql = "Create table if not exists item_pedido_separacao" + oldVersion + "(" +
                "numero INTEGER," +
                "codigo_loja INTEGER," +
                "cod_loja_destino INTEGER," +
                "plu INTEGER," +
                "TipoProduto TEXT," +
                "quantidade_estoque NUMERIC," +
                "quantidade_embalagem INTEGER," +
                "quantidade_embalagem_separada INTEGER," +
                "quantidade_embalagem_conferida INTEGER," +
                "quantidade_separada NUMERIC," +
                "quantidade_conferida NUMERIC," +
                "quantidade_solicitada NUMERIC" +
                ");";
        String pedido_dav_sql = "Create table if not exists pedido_dav" + oldVersion + "(id_pedido_dav INTEGER primary key autoincrement,codigo_loja INTEGER,numero_pedido_dav INTEGER,numero_pedido_web INTEGER,nome_cliente TEXT,email_cliente TEXT,fone1_cliente TEXT,fone2_cliente TEXT,quantidade_itens INTEGER,data INTEGER);";
        String item_pedido_dav_sql = "Create table if not exists item_pedido_dav" + oldVersion + "(id_pedido_dav INTEGER,sequencia_item INTEGER,numero_pedido_dav INTEGER,codigo_loja INTEGER,plu INTEGER,preco NUMERIC,quantidade_solicitada NUMERIC,quantidade_emb_solicitada INTEGER,quantidade_digitada NUMERIC,quantidade_emb_digitada INTEGER,pesado BOOL,excluir_item INTEGER DEFAULT (0));";

        // All 36 backups are created before any row is copied, and none is dropped until the last
        // step or a failure path. AlterarNomeTabela can therefore count on every one of them when
        // the copy-back fails. With oldVersion 19 the names are usuario19, loja19, produto19 and
        // so on.
        db.execSQL(usuario_sql);
        db.execSQL(loja_sql);
        db.execSQL(produto_sql);
        db.execSQL(pedido_sql);
        db.execSQL(pedido_selecionado_sql);
        db.execSQL(item_pedido_sql);
        db.execSQL(validade_produto_sql);
        db.execSQL(historico_pedido_sql);
        db.execSQL(historico_item_pedido_sql);
        db.execSQL(historico_validade_produto_sql);
        db.execSQL(pedido_dav_sql);
        db.execSQL(item_pedido_dav_sql);
        db.execSQL(codigo_barras_sql);
        db.execSQL(produto_pre_contagem_sql);
        db.execSQL(historico_pre_contagem_sql);
        db.execSQL(historico_produto_pre_contagem_sql);
        db.execSQL(balanco_sql);
        db.execSQL(produto_balanco_sql);
        db.execSQL(historico_balanco_sql);
        db.execSQL(historico_produto_balanco_sql);
        db.execSQL(concorrente_sql);
        db.execSQL(pesquisa_preco_sql);
        db.execSQL(produto_pesquisa_sql);
        db.execSQL(pesquisa_preco_hipcow_sql);
        db.execSQL(item_pesquisa_hipcow_sql);
        db.execSQL(novo_produto_sql);
        db.execSQL(historico_produto_pesquisa_sql);
        db.execSQL(historico_pesquisa_sql);
        db.execSQL(coleta_dado_sql);
        db.execSQL(coleta_dado_produto_sql);
        db.execSQL(historico_coleta_dado_sql);
        db.execSQL(historico_coleta_dado_produto_sql);
        db.execSQL(separacao_sql);
        db.execSQL(pedido_selecionado_separacao_sql);
        db.execSQL(pedido_separacao_sql);
        db.execSQL(item_pedido_separacao_sql);

        db.execSQL(separacao_sql);
        db.execSQL(pedido_selecionado_separacao_sql);
        db.execSQL(pedido_separacao_sql);
        db.execSQL(item_pedido_separacao_sql);

        // First copy. Each INSERT ... SELECT moves a whole live table into its backup in one
        // statement, and an empty table copies no rows without raising an error. Columns are
        // paired by position between the INSERT list and the SELECT list, not by name, so both
        // lists must keep the same order when a column is added.
        try {

            ////////////////// Insere dados existentes banco old
            String insert_usuario =
                    "INSERT INTO usuario" + oldVersion + "(user_name, password, lojas, balanco, pedido," +
                            " auditoria_gondola, pesquisa_preco, alteracao, config)" +
                            "SELECT user_name, password, lojas, balanco, pedido, auditoria_gondola, pesquisa_preco, false, config FROM usuario;";
            String insert_loja =

                    "INSERT INTO loja" + oldVersion + "(codigo_loja, habilitado_separacao_duas_etapas, nome)" +
                            "SELECT codigo_loja, habilitado_separacao_duas_etapas, nome FROM loja;";
            String insert_produto =
                    "INSERT INTO " +
                            "produto" + oldVersion + "(codigo_loja, plu, qtd_embalagem," +
                            " qtd_estoque, descricao, tem_familia, prod_pesado, prod_bloqueado," +
                            " prod_endereco, valor_uni)" +
                            "SELECT codigo_loja, plu, qtd_embalagem, qtd_estoque, descricao, tem_familia," +
                            " prod_pesado, prod_bloqueado, prod_endereco, valor_uni FROM produto;";
            String insert_codigo_barras =

                    "INSERT INTO codigo_barras" + oldVersion + "(plu, data_alteracao, qtd_embalagem, descricao, cod_barra)" +
                            "SELECT plu, data_alteracao, qtd_embalagem, descricao, cod_barra FROM codigo_barras;";

            String insert_produto_pre_contagem =

                    "INSERT INTO produto_pre_contagem" + oldVersion + "(codigo_balanco, codigo_loja, plu, quantidade)" +
                            "SELECT codigo_balanco, codigo_loja, plu, quantidade FROM produto_pre_contagem;";

            // Autoincrement ids are copied explicitly here and for the other header tables. The
            // numbers that child rows point at, such as id_historico_pre_contagem in
            // historico_produto_pre_contagem, therefore stay the same in the backup and again
            // after the copy-back.
            String insert_historico_pre_contagem =

                    "INSERT INTO historico_pre_contagem" + oldVersion + "(id_historico_pre_contagem, exibi_historico, codigo_loja, codigo_balanco, descricao_balanco, data_envio)" +
                            "SELECT id_historico_pre_contagem, exibi_historico, codigo_loja, codigo_balanco, descricao_balanco, data_envio FROM historico_pre_contagem;";

            String insert_historico_produto_pre_contagem =

                    "INSERT INTO historico_produto_pre_contagem" + oldVersion + "(id_historico_pre_contagem, plu, enviado, quantidade)" +
                            "SELECT id_historico_pre_contagem, plu, enviado, quantidade FROM historico_produto_pre_contagem;";


            String insert_balanco =

                    "INSERT INTO balanco" + oldVersion + "(codigo_balanco, codigo_loja, descricao)" +
                            "SELECT codigo_balanco, codigo_loja, descricao FROM balanco;";


            String insert_produto_balanco =

                    "INSERT INTO produto_balanco" + oldVersion + "(codigo_balanco, codigo_loja, plu, quantidade)" +
                            "SELECT codigo_balanco, codigo_loja, plu, quantidade FROM produto_balanco;";


            String insert_historico_balanco =

                    "INSERT INTO historico_balanco" + oldVersion + "(id_historico_balanco, codigo_loja, codigo_balanco, data_envio)" +
                            "SELECT id_historico_balanco, codigo_loja, codigo_balanco, data_envio FROM historico_balanco;";


            String insert_historico_produto_balanco =

                    "INSERT INTO historico_produto_balanco" + oldVersion + "(id_historico_balanco, plu, enviado, quantidade)" +
                            "SELECT id_historico_balanco, plu, enviado, quantidade FROM historico_produto_balanco;";

            String insert_pedido =
                    "INSERT INTO pedido" + oldVersion + "("
                            + "codigo_loja, numero, sequencia_numero, "
                            + "numero_nota_fiscal, "
                            + "cod_loja_entrega, cod_loja_origem, "
                            + "cod_loja_destino, cod_loja_transferencia, "
                            + "razao_social, fantasia, "
                            + "tipo, valor, "
                            + "data_entrega, data_emissao) "
                            + "SELECT "
                            + "codigo_loja, numero, sequencia_numero, "
                            + "numero_nota_fiscal, "
                            + "cod_loja_entrega, cod_loja_origem, "
                            + "cod_loja_destino, cod_loja_transferencia, "
                            + "razao_social, fantasia, "
                            + "tipo, valor, "
                            + "data_entrega, data_emissao "
                            + "FROM pedido;";
            String insert_pedido_selecionado =

                    "INSERT INTO pedido_selecionado" + oldVersion + "(" +
                            " id_pedido_selecionado, numero_pedido, sequencia_numero_pedido, codigo_loja )" +
                            "SELECT id_pedido_selecionado, numero_pedido, sequencia_numero_pedido, codigo_loja FROM pedido_selecionado;";

            String insert_item_pedido =

                    "INSERT INTO item_pedido" + oldVersion + "( " +
                            "numero, sequencia_numero, codigo_loja, plu, rateio, quantidade_dia_validade, quantidade_conferida, data_validade )" +
                            "   SELECT numero, sequencia_numero, codigo_loja, plu, rateio, quantidade_dia_validade," +
                            " quantidade_conferida, data_validade FROM item_pedido;";

            String insert_validade_produto =
                    "INSERT INTO validade_produto" + oldVersion + "(id_validade_produto, numero, sequencia_numero, codigo_loja, plu, " +
                            "quantidade_conferida, data_validade, lote)" +
                            "SELECT id_validade_produto, numero, sequencia_numero, codigo_loja, plu, quantidade_conferida, data_validade," +
                            " lote FROM validade_produto;";

            String insert_historico_pedido =

                    "INSERT INTO historico_pedido" + oldVersion + "" +
                            "(id_historico_pedido, exibi_historico, codigo_loja, numero, data_envio )" +
                            "                         " +
                            " SELECT id_historico_pedido, exibi_historico, codigo_loja," +
                            " numero, data_envio FROM historico_pedido;";

            String insert_historico_item_pedido =

                    "INSERT INTO historico_item_pedido" + oldVersion + "" +
                            "(id_historico_pedido, plu, enviado, quantidade_conferida, " +
                            "data_validade)" +
                            "SELECT id_historico_pedido, plu, enviado, quantidade_conferida," +
                            " data_validade FROM historico_item_pedido;";

            String insert_historico_validade_produto =

                    "INSERT INTO historico_validade_produto" + oldVersion + "" +
                            "(id_historico_item_pedido, quantidade_conferida, data_validade, lote)" +
                            "SELECT id_historico_item_pedido, quantidade_conferida, data_validade, lote  FROM historico_validade_produto;";

            String insert_concorrente =

                    "INSERT INTO concorrente" + oldVersion + "(id, codigo_loja, nome)" +
                            "SELECT id, codigo_loja, nome FROM concorrente;";

            String insert_pesquisa_preco =

                    "INSERT INTO pesquisa_preco" + oldVersion +
                            "(id_pesquisa_preco, id_concorrente, codigo_loja, data_inicio, nome)" +
                            "SELECT id_pesquisa_preco, id_concorrente, codigo_loja, data_inicio, nome " +
                            "FROM pesquisa_preco";

            String insert_produto_pesquisa =

                    "INSERT INTO produto_pesquisa" + oldVersion + "(id_pesquisa_preco, id_concorrente," +
                            " codigo_loja, data_pesquisa, atuliza_familia, plu, preco)" +
                            "SELECT id_pesquisa_preco, id_concorrente, codigo_loja, data_pesquisa," +
                            " atuliza_familia, plu, preco FROM produto_pesquisa;";

            String insert_historico_pesquisa =

                    "INSERT INTO historico_pesquisa" + oldVersion +
                            "(id_historico_pesquisa, id_pesquisa_preco, id_concorrente," +
                            " exibi_historico, codigo_loja, data_inicio, data_envio)" +
                            "SELECT id_historico_pesquisa, id_pesquisa_preco, id_concorrente," +
                            " exibi_historico, codigo_loja, data_inicio, data_envio" +
                            " FROM historico_pesquisa;";

            String insert_historico_produto_pesquisa =
                    "INSERT INTO historico_produto_pesquisa" + oldVersion + "(id_historico_pesquisa," +
                            " data_pesquisa, atuliza_familia, plu, enviado, preco)" +
                            "SELECT id_historico_pesquisa, data_pesquisa, atuliza_familia, plu," +
                            " enviado, preco FROM historico_produto_pesquisa;";

            String insert_coleta_dado =
                    "INSERT INTO coleta_dado" + oldVersion + "(id_coleta_dado, codigo_loja," +
                            " data_coleta_dado, codigo_loja_destino, nome)" +
                            "SELECT id_coleta_dado, codigo_loja, data_coleta_dado," +
                            " codigo_loja_destino, nome FROM coleta_dado;";

            String insert_coleta_dado_produto =
                    "INSERT INTO coleta_dado_produto" + oldVersion + "(id_coleta_dado, codigo_loja," +
                            " plu, data_validade, quantidade, quantidade_embalagem)" +
                            "SELECT id_coleta_dado, codigo_loja, plu, data_validade," +
                            " quantidade, quantidade_embalagem FROM coleta_dado_produto;";

            String insert_historico_coleta_dado =
                    "INSERT INTO historico_coleta_dado" + oldVersion + "(id_historico_coleta_dado, exibi_historico," +
                            " codigo_loja, id_coleta_dado, data_coleta_dado, data_envio," +
                            " arquivo_gerado, codigo_loja_destino, nome)" +
                            "SELECT id_historico_coleta_dado, exibi_historico, codigo_loja," +
                            " id_coleta_dado, data_coleta_dado, data_envio, arquivo_gerado," +
                            " codigo_loja_destino, nome FROM historico_coleta_dado;";

            String insert_historico_coleta_dado_produto =
                    "INSERT INTO historico_coleta_dado_produto" + oldVersion + "(id_historico_coleta_dado," +
                            " plu, data_validade, enviado, quantidade, " +
                            "quantidade_embalagem)" +
                            "SELECT id_historico_coleta_dado, plu," +
                            " data_validade, enviado, quantidade, quantidade_embalagem FROM historico_coleta_dado_produto;";

            // Copying id_separacao keeps the id_separacao values in pedido_selecionado_separacao
            // pointing at the same separacao rows.
            String insert_separacao =
                    "INSERT INTO separacao" + oldVersion + "" +
                            "(id_separacao, id_separacao_servico, codigo_loja, data_criacao_separacao," +
                            " separacao_diverge, conferir_separacao, recontar_separacao, " +
                            "habilitado_duas_etapas, nome_separacao)" +
                            "SELECT id_separacao, id_separacao_servico, codigo_loja, data_criacao_separacao," +
                            " separacao_diverge, conferir_separacao, recontar_separacao," +
                            " habilitado_duas_etapas, nome_separacao FROM separacao;";

            String insert_pedido_selecionado_separacao =
                    "INSERT INTO pedido_selecionado_separacao" + oldVersion + "" +
                            "(id_separacao, numero_pedido, cod_loja_destino)" +
                            "SELECT id_separacao, numero_pedido, cod_loja_destino FROM pedido_selecionado_separacao;";

            String insert_pedido_separacao =
                    "INSERT INTO pedido_separacao" + oldVersion + "" +
                            "(codigo_loja, numero, cod_loja_origem, cod_loja_destino," +
                            " nome_loja_destino, data_entrega, data_emissao )" +
                            "SELECT codigo_loja, numero, cod_loja_origem, cod_loja_destino," +
                            " nome_loja_destino, data_entrega, data_emissao " +
                            " FROM pedido_separacao;";

            String insert_item_pedido_separacao =
                    "INSERT INTO item_pedido_separacao" + oldVersion + "" +
                            "(numero, codigo_loja, cod_loja_destino, plu, TipoProduto, " +
                            "quantidade_estoque, quantidade_embalagem," +
                            " quantidade_embalagem_separada," +
                            " quantidade_embalagem_conferida," +
                            " quantidade_separada, quantidade_conferida," +
                            " quantidade_solicitada )" +
                            "SELECT numero, codigo_loja, cod_loja_destino, plu, TipoProduto," +
                            " quantidade_estoque, quantidade_embalagem, quantidade_embalagem_separada," +
                            " quantidade_embalagem_conferida, quantidade_separada, " +
                            "quantidade_conferida, quantidade_solicitada " +
                            "FROM item_pedido_separacao;";

            String insert_pedido_dav =
                    "INSERT INTO pedido_dav" + oldVersion +
                            "(id_pedido_dav, codigo_loja, numero_pedido_dav, numero_pedido_web, " +
                            "nome_cliente, email_cliente, fone1_cliente, fone2_cliente, data)\n" +
                            "SELECT id_pedido_dav, codigo_loja, numero_pedido_dav ,numero_pedido_web, " +
                            "nome_cliente, email_cliente, fone1_cliente, fone2_cliente, data " +
                            "FROM pedido_dav;";

            String insert_item_pedido_dav =
                    "INSERT INTO item_pedido_dav" + oldVersion + "" +
                            "(id_pedido_dav, sequencia_item, numero_pedido_dav, codigo_loja, " +
                            "plu, preco, quantidade_solicitada, quantidade_emb_solicitada, quantidade_digitada, " +
                            "quantidade_emb_digitada, pesado, excluir_item)" +
                            "SELECT id_pedido_dav,sequencia_item,numero_pedido_dav,codigo_loja,plu,preco," +
                            "quantidade_solicitada,quantidade_emb_solicitada," +
                            "quantidade_digitada,quantidade_emb_digitada,pesado,excluir_item " +
                            "FROM item_pedido_dav;";

            // Keeping id_pesquisa_preco_hipcow lets item_pesquisa_hipcow rows, which store that
            // id, still match their header after the round trip.
            String insert_pesquisa_preco_hipcow =
                    "INSERT INTO pesquisa_preco_hipcow" + oldVersion +
                            "(id_pesquisa_preco_hipcow, codigo_loja, data)" +
                            "SELECT id_pesquisa_preco_hipcow, codigo_loja, data FROM pesquisa_preco_hipcow;";

            String insert_item_pesquisa_hipcow =
                    "INSERT INTO item_pesquisa_hipcow" + oldVersion +
                            "(id_pesquisa_preco_hipcow, plu, departamento, plu_add)" +
                            "SELECT id_pesquisa_preco_hipcow, plu, departamento, plu_add FROM item_pesquisa_hipcow;";

            String insert_novo_produto =
                    "INSERT INTO novo_produto" + oldVersion +
                            "(id_novo_produto, cod_barra, descricao, data, preco)" +
                            "SELECT id_novo_produto, cod_barra, descricao, data, preco FROM novo_produto;";

            // The usuario copy does not read alteracao from the live table:
            // every backup row gets false, and the copy-back keeps that value, so after an upgrade
            // alteracao is false for every user.
            db.execSQL(insert_usuario);
            // The copies run one table at a time in this order. With foreign key enforcement left
            // off, copying a lines table before its header, as historico_produto_pesquisa before
            // historico_pesquisa, is accepted. The first statement that throws skips the rest and
            // sends control to the catch.
            db.execSQL(insert_loja);
            db.execSQL(insert_produto);
            db.execSQL(insert_pedido);
            db.execSQL(insert_pedido_selecionado);
            db.execSQL(insert_item_pedido);
            db.execSQL(insert_validade_produto);
            db.execSQL(insert_historico_pedido);
            db.execSQL(insert_historico_item_pedido);
            db.execSQL(insert_historico_validade_produto);
            db.execSQL(insert_pedido_dav);
            db.execSQL(insert_item_pedido_dav);
            db.execSQL(insert_codigo_barras);
            db.execSQL(insert_produto_pre_contagem);
            db.execSQL(insert_historico_pre_contagem);
            db.execSQL(insert_historico_produto_pre_contagem);
            db.execSQL(insert_balanco);
            db.execSQL(insert_produto_balanco);
            db.execSQL(insert_historico_balanco);
            db.execSQL(insert_historico_produto_balanco);
            db.execSQL(insert_concorrente);
            db.execSQL(insert_pesquisa_preco);
            db.execSQL(insert_produto_pesquisa);
            db.execSQL(insert_pesquisa_preco_hipcow);
            db.execSQL(insert_item_pesquisa_hipcow);
            db.execSQL(insert_novo_produto);
            db.execSQL(insert_historico_produto_pesquisa);
            db.execSQL(insert_historico_pesquisa);
            db.execSQL(insert_coleta_dado);
            db.execSQL(insert_coleta_dado_produto);
            db.execSQL(insert_historico_coleta_dado);
            db.execSQL(insert_historico_coleta_dado_produto);
            db.execSQL(insert_separacao);
            db.execSQL(insert_pedido_selecionado_separacao);
            db.execSQL(insert_pedido_separacao);
            db.execSQL(insert_item_pedido_separacao);
        } catch (Exception e) {
            //se erro no insert apaga ele e guarda o log
            StringWriter errors = new StringWriter();
            // The stack trace is printed into a StringWriter so that PrefsUtil.geradorLogs
            // receives its full text, together with the class name, a label for this step and the
            // exception message.
            e.printStackTrace(new PrintWriter(errors));
            PrefsUtil.geradorLogs(context, this.getClass().getName(), "onUpgradeSQLiteDatabase \n" + " Insere dados existentes banco old", e.getMessage(), errors.toString());
            // At this point the live tables have not been touched. Dropping the backups, including
            // any leftovers with a lower suffix, leaves only the live tables and their data as
            // they were.
            DeletarBancoVelho(db, oldVersion);
            // Rethrowing makes SQLiteOpenHelper give up the open. The transaction it wraps around
            // onUpgrade is not marked successful, the stored version stays at oldVersion, and the
            // next open runs onUpgrade again from the start.
            throw e;
        }
        // Reached only after every backup copy has succeeded. Dropping produto also drops its
        // descricao index, and onCreate then rebuilds every table and that index, empty, from the
        // current definitions. Dropping an autoincrement table also clears its sqlite_sequence
        // entry, so id counters restart until the copy-back raises them.
        DeletarBancoNovo(db);
        onCreate(db);
        ///////////////// Insere dados existentes banco novo
        String insert_usuario2 =
                "INSERT INTO usuario" + "(user_name, password, lojas, balanco, pedido, auditoria_gondola," +
                        " pesquisa_preco, alteracao, config)" +
                        "SELECT user_name, password, lojas, balanco, pedido, auditoria_gondola, pesquisa_preco," +
                        " alteracao, config FROM usuario" + oldVersion + ";";

        // The copy-back statements mirror the first copy with source and target swapped. They read
        // the suffixed backups and write into the tables onCreate has just made, where the UNIQUE
        // clauses apply again.
        String insert_loja2 =
                "INSERT INTO loja" + "(codigo_loja, habilitado_separacao_duas_etapas, nome)" +
                        "SELECT codigo_loja, habilitado_separacao_duas_etapas, nome FROM loja" + oldVersion + ";";

        // The new produto has UNIQUE(codigo_loja,plu). If the backup holds two rows for the same
        // store and PLU, this INSERT fails and the catch below restores the backups as the live
        // tables.
        String insert_produto2 =
                "INSERT INTO produto" + "(codigo_loja, plu, qtd_embalagem, qtd_estoque," +
                        " descricao, tem_familia, prod_pesado, prod_bloqueado, prod_endereco," +
                        " valor_uni)" +
                        "SELECT codigo_loja, plu, qtd_embalagem, qtd_estoque, descricao," +
                        " tem_familia, prod_pesado, prod_bloqueado, prod_endereco, valor_uni" +
                        " FROM " + "produto" + oldVersion + ";";

        String insert_codigo_barras2 =

                "INSERT INTO codigo_barras" + "(plu, data_alteracao, qtd_embalagem, descricao, cod_barra)" +
                        "SELECT plu, data_alteracao, qtd_embalagem, descricao, cod_barra FROM codigo_barras" + oldVersion + ";";

        String insert_produto_pre_contagem2 =

                "INSERT INTO produto_pre_contagem" + "(codigo_balanco, codigo_loja, plu, quantidade)" +
                        "SELECT codigo_balanco, codigo_loja, plu, quantidade FROM produto_pre_contagem" + oldVersion + ";";

        String insert_historico_pre_contagem2 =

                "INSERT INTO historico_pre_contagem" + "(id_historico_pre_contagem, exibi_historico, codigo_loja," +
                        " codigo_balanco, descricao_balanco, data_envio)" +
                        "SELECT id_historico_pre_contagem, exibi_historico, codigo_loja, " +
                        "codigo_balanco, descricao_balanco, data_envio FROM historico_pre_contagem" + oldVersion + ";";

        String insert_historico_produto_pre_contagem2 =
                "INSERT INTO historico_produto_pre_contagem" + "(id_historico_pre_contagem, plu," +
                        " enviado, quantidade)" +
                        "SELECT id_historico_pre_contagem, plu, enviado, quantidade FROM" +
                        " historico_produto_pre_contagem" + oldVersion + ";";

        String insert_balanco2 =
                "INSERT INTO balanco" + "(codigo_balanco, codigo_loja, descricao)" +
                        "SELECT codigo_balanco, codigo_loja, descricao FROM balanco" + oldVersion + ";";

        String insert_produto_balanco2 =
                "INSERT INTO produto_balanco" + "(codigo_balanco, codigo_loja, plu, quantidade)" +
                        "SELECT codigo_balanco, codigo_loja, plu, quantidade FROM produto_balanco" +
                        oldVersion + ";";

        String insert_historico_balanco2 =
                "INSERT INTO historico_balanco" + "(id_historico_balanco, codigo_loja," +
                        " codigo_balanco, data_envio)" +
                        "SELECT id_historico_balanco, codigo_loja," +
                        " codigo_balanco, data_envio FROM historico_balanco" + oldVersion + ";";

        String insert_historico_produto_balanco2 =
                "INSERT INTO historico_produto_balanco" + "(id_historico_balanco, plu, enviado, quantidade)" +
                        "SELECT id_historico_balanco, plu, enviado, quantidade FROM " +
                        "historico_produto_balanco" + oldVersion + ";";

        String insert_pedido2 =
                "INSERT INTO pedido" + "("
                        + "codigo_loja, numero, sequencia_numero, "
                        + "numero_nota_fiscal, "
                        + "cod_loja_entrega, cod_loja_origem, "
                        + "cod_loja_destino, cod_loja_transferencia, "
                        + "razao_social, fantasia, "
                        + "tipo, valor, "
                        + "data_entrega, data_emissao) "
                        + "SELECT "
                        + "codigo_loja, numero, sequencia_numero, "
                        + "numero_nota_fiscal, "
                        + "cod_loja_entrega, cod_loja_origem, "
                        + "cod_loja_destino, cod_loja_transferencia, "
                        + "razao_social, fantasia, "
                        + "tipo, valor, "
                        + "data_entrega, data_emissao "
                        + "FROM pedido" + oldVersion + ";";

        String insert_pedido_selecionado2 =
                "INSERT INTO pedido_selecionado" + "( id_pedido_selecionado, numero_pedido," +
                        " sequencia_numero_pedido, codigo_loja )" +
                        "SELECT id_pedido_selecionado, numero_pedido," +
                        " sequencia_numero_pedido, codigo_loja FROM pedido_selecionado" + oldVersion + ";";

        // The same holds for item_pedido: two backup rows with the same numero, sequencia_numero,
        // codigo_loja and plu make this copy fail.
        String insert_item_pedido2 =
                "INSERT INTO item_pedido" + "( " +
                        "numero, sequencia_numero, codigo_loja, plu, rateio, quantidade_dia_validade, quantidade_conferida, data_validade )" +
                        "   SELECT numero, sequencia_numero, codigo_loja, plu, rateio, quantidade_dia_validade," +
                        " quantidade_conferida, data_validade FROM item_pedido" + oldVersion + ";";

        String insert_validade_produto2 =

                "INSERT INTO validade_produto" + " (id_validade_produto, numero, sequencia_numero," +
                        " codigo_loja, plu, quantidade_conferida, data_validade, lote)" +
                        "SELECT id_validade_produto, numero, sequencia_numero, codigo_loja, plu," +
                        " quantidade_conferida, data_validade, lote FROM " +
                        "validade_produto" + oldVersion + ";";

        // Copying id_historico_pedido keeps historico_item_pedido rows pointing at the same
        // headers. It also raises the autoincrement counter to the largest copied id, so a backup
        // whose ids end at 40 makes the next new header 41.
        String insert_historico_pedido2 =
                "INSERT INTO historico_pedido" + "(id_historico_pedido, exibi_historico, codigo_loja," +
                        " numero, data_envio)" +
                        "SELECT id_historico_pedido, exibi_historico, codigo_loja, numero, " +
                        "data_envio FROM historico_pedido" + oldVersion + ";";

        String insert_historico_item_pedido2 =
                "INSERT INTO historico_item_pedido" + "(id_historico_pedido, plu, enviado, quantidade_conferida," +
                        " data_validade)" +
                        "SELECT id_historico_pedido, plu, enviado, quantidade_conferida," +
                        " data_validade FROM historico_item_pedido" + oldVersion + ";";

        String insert_historico_validade_produto2 =
                "INSERT INTO historico_validade_produto" + " (id_historico_item_pedido, quantidade_conferida," +
                        " data_validade, lote)" +
                        "SELECT id_historico_item_pedido, quantidade_conferida, data_validade," +
                        " lote " +
                        " FROM historico_validade_produto" + oldVersion + ";";

        String insert_concorrente2 =
                "INSERT INTO concorrente" + "(id, codigo_loja, nome)" +
                        "SELECT id, codigo_loja, nome FROM concorrente" + oldVersion + ";";

        // Keeping id_pesquisa_preco lets produto_pesquisa rows, which carry that id, still match
        // their survey.
        String insert_pesquisa_preco2 =
                "INSERT INTO pesquisa_preco" + "(id_pesquisa_preco, id_concorrente, codigo_loja, data_inicio, nome)" +
                        "SELECT id_pesquisa_preco, id_concorrente, codigo_loja, data_inicio, nome " +
                        "FROM pesquisa_preco" + oldVersion + ";";

        String insert_produto_pesquisa2 =
                "INSERT INTO produto_pesquisa" + "(id_pesquisa_preco, id_concorrente, codigo_loja, data_pesquisa," +
                        " atuliza_familia, plu, preco)" +
                        "SELECT id_pesquisa_preco, id_concorrente, codigo_loja, data_pesquisa," +
                        " atuliza_familia, plu, preco FROM produto_pesquisa" + oldVersion + ";";

        String insert_historico_pesquisa2 =
                "INSERT INTO historico_pesquisa" + "(id_historico_pesquisa, exibi_historico, id_pesquisa_preco," +
                        " id_concorrente, codigo_loja, data_inicio, data_envio)" +
                        "SELECT id_historico_pesquisa, exibi_historico, id_pesquisa_preco, id_concorrente," +
                        " codigo_loja, data_inicio, data_envio FROM historico_pesquisa" + oldVersion + ";";

        String insert_historico_produto_pesquisa2 =
                "INSERT INTO historico_produto_pesquisa" + "(id_historico_pesquisa, data_pesquisa," +
                        " atuliza_familia, plu, enviado, preco)" +
                        "SELECT id_historico_pesquisa, data_pesquisa, atuliza_familia," +
                        " plu, enviado, preco FROM historico_produto_pesquisa" + oldVersion + ";";

        String insert_coleta_dado2 =
                "INSERT INTO coleta_dado" + "(id_coleta_dado, codigo_loja, data_coleta_dado," +
                        " codigo_loja_destino, nome)" +
                        "SELECT id_coleta_dado, codigo_loja, data_coleta_dado," +
                        " codigo_loja_destino, nome FROM coleta_dado" + oldVersion + ";";

        String insert_coleta_dado_produto2 =

                "INSERT INTO coleta_dado_produto" + "(id_coleta_dado, codigo_loja, plu, data_validade, quantidade," +
                        " quantidade_embalagem)" +
                        "SELECT id_coleta_dado, codigo_loja, plu, data_validade," +
                        " quantidade, quantidade_embalagem FROM coleta_dado_produto" + oldVersion + ";";

        String insert_historico_coleta_dado2 =
                "INSERT INTO historico_coleta_dado" + "(id_historico_coleta_dado, exibi_historico, codigo_loja," +
                        " id_coleta_dado, data_coleta_dado, data_envio, arquivo_gerado," +
                        " codigo_loja_destino, nome)" +
                        "SELECT id_historico_coleta_dado, exibi_historico, codigo_loja, id_coleta_dado," +
                        "" +
                        " data_coleta_dado, data_envio, arquivo_gerado, codigo_loja_destino, nome FROM historico_coleta_dado" + oldVersion + ";";

        String insert_historico_coleta_dado_produto2 =
                "INSERT INTO historico_coleta_dado_produto" + "(id_historico_coleta_dado, plu, enviado, data_validade," +
                        " quantidade, quantidade_embalagem)" +
                        "SELECT id_historico_coleta_dado, plu, enviado, data_validade," +
                        " quantidade, quantidade_embalagem FROM historico_coleta_dado_produto" + oldVersion + ";";

        String insert_separacao2 =
                "INSERT INTO separacao" + " " +
                        "( id_separacao, id_separacao_servico, codigo_loja, data_criacao_separacao," +
                        " separacao_diverge, conferir_separacao, recontar_separacao, " +
                        "habilitado_duas_etapas, nome_separacao )" +
                        " SELECT id_separacao, id_separacao_servico, codigo_loja, data_criacao_separacao," +
                        "  separacao_diverge, conferir_separacao, recontar_separacao," +
                        " habilitado_duas_etapas, nome_separacao FROM separacao" + oldVersion + ";";


        String insert_pedido_selecionado_separacao2 =
                "INSERT INTO pedido_selecionado_separacao" + "" +
                        "(id_separacao, numero_pedido, cod_loja_destino)" +
                        "SELECT id_separacao, numero_pedido, cod_loja_destino FROM " +
                        "pedido_selecionado_separacao" + oldVersion + ";";

        String insert_pedido_separacao2 =
                "INSERT INTO pedido_separacao" + "" +
                        "(codigo_loja, numero, cod_loja_origem, cod_loja_destino," +
                        " nome_loja_destino, data_entrega, data_emissao )" +
                        "SELECT codigo_loja, numero, cod_loja_origem, cod_loja_destino," +
                        " nome_loja_destino, data_entrega, data_emissao " +
                        " FROM pedido_separacao" + oldVersion + ";";

        String insert_item_pedido_separacao2 =
                "INSERT INTO item_pedido_separacao" + " " +
                        "( numero, codigo_loja, cod_loja_destino, plu, TipoProduto, " +
                        "quantidade_estoque, quantidade_embalagem," +
                        " quantidade_embalagem_separada, " +
                        " quantidade_embalagem_conferida," +
                        " quantidade_separada, quantidade_conferida," +
                        " quantidade_solicitada )" +
                        "  SELECT numero, codigo_loja, cod_loja_destino, plu, TipoProduto," +
                        " quantidade_estoque, quantidade_embalagem, quantidade_embalagem_separada," +
                        " quantidade_embalagem_conferida, quantidade_separada, " +
                        "quantidade_conferida, quantidade_solicitada " +
                        "FROM item_pedido_separacao" + oldVersion + ";";

        // Copying id_pedido_dav keeps item_pedido_dav rows linked to their pedido_dav through the
        // same id.
        String insert_pedido_dav2 =
                "INSERT INTO pedido_dav" + " " +
                        "(id_pedido_dav, codigo_loja, numero_pedido_dav, numero_pedido_web, " +
                        "nome_cliente, email_cliente, fone1_cliente, fone2_cliente, data)\n" +
                        "SELECT id_pedido_dav, codigo_loja, numero_pedido_dav ,numero_pedido_web, " +
                        "nome_cliente, email_cliente, fone1_cliente, fone2_cliente, data " +
                        "FROM pedido_dav" + oldVersion + ";";

        String insert_item_pedido_dav2 =
                "INSERT INTO item_pedido_dav" + " (id_pedido_dav, sequencia_item, numero_pedido_dav," +
                        " codigo_loja, plu, preco, quantidade_solicitada, quantidade_emb_solicitada," +
                        " quantidade_digitada, quantidade_emb_digitada, pesado, excluir_item)" +
                        "SELECT id_pedido_dav,sequencia_item,numero_pedido_dav,codigo_loja,plu,preco," +
                        "quantidade_solicitada,quantidade_emb_solicitada," +
                        "quantidade_digitada,quantidade_emb_digitada,pesado,excluir_item " +
                        "FROM item_pedido_dav" + oldVersion + ";";

        // The new pesquisa_preco_hipcow has UNIQUE(codigo_loja,data), so two backup rows with the
        // same store and data value make this copy fail.
        String insert_pesquisa_preco_hipcow2 =
                "INSERT INTO pesquisa_preco_hipcow" + "(id_pesquisa_preco_hipcow, codigo_loja, data)" +
                        "SELECT id_pesquisa_preco_hipcow, codigo_loja, data FROM pesquisa_preco_hipcow" + oldVersion + ";";

        String insert_item_pesquisa_hipcow2 =
                "INSERT INTO item_pesquisa_hipcow" + "(id_pesquisa_preco_hipcow, plu, departamento, plu_add)" +
                        "SELECT id_pesquisa_preco_hipcow, plu, departamento, plu_add FROM item_pesquisa_hipcow" + oldVersion + ";";

        String insert_novo_produto2 =
                "INSERT INTO novo_produto" + "(id_novo_produto, cod_barra, descricao, data, preco)" +
                        "SELECT id_novo_produto, cod_barra, descricao, data, preco FROM novo_produto" + oldVersion + ";";
        // Second copy. A failure in any statement skips the rest, so some new tables may already
        // hold rows when the catch runs; the catch drops all of them before renaming the backups.
        try {
            db.execSQL(insert_usuario2);
            db.execSQL(insert_loja2);
            db.execSQL(insert_produto2);
            db.execSQL(insert_pedido2);
            db.execSQL(insert_pedido_selecionado2);
            db.execSQL(insert_item_pedido2);
            db.execSQL(insert_validade_produto2);
            db.execSQL(insert_historico_pedido2);
            db.execSQL(insert_historico_item_pedido2);
            db.execSQL(insert_historico_validade_produto2);
            db.execSQL(insert_pedido_dav2);
            db.execSQL(insert_item_pedido_dav2);
            db.execSQL(insert_codigo_barras2);
            db.execSQL(insert_produto_pre_contagem2);
            db.execSQL(insert_historico_pre_contagem2);
            db.execSQL(insert_historico_produto_pre_contagem2);
            db.execSQL(insert_balanco2);
            db.execSQL(insert_produto_balanco2);
            db.execSQL(insert_historico_balanco2);
            db.execSQL(insert_historico_produto_balanco2);
            db.execSQL(insert_concorrente2);
            db.execSQL(insert_pesquisa_preco2);
            db.execSQL(insert_produto_pesquisa2);
            db.execSQL(insert_pesquisa_preco_hipcow2);
            db.execSQL(insert_item_pesquisa_hipcow2);
            db.execSQL(insert_novo_produto2);
            db.execSQL(insert_historico_produto_pesquisa2);
            db.execSQL(insert_historico_pesquisa2);
            db.execSQL(insert_coleta_dado2);
            db.execSQL(insert_coleta_dado_produto2);
            db.execSQL(insert_historico_coleta_dado2);
            db.execSQL(insert_historico_coleta_dado_produto2);
            db.execSQL(insert_separacao2);
            db.execSQL(insert_pedido_selecionado_separacao2);
            db.execSQL(insert_pedido_separacao2);
            db.execSQL(insert_item_pedido_separacao2);
        } catch (Exception e) {
            //se erro no insert apaga ele e guarda o log
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            PrefsUtil.geradorLogs(context, this.getClass().getName(), "onUpgradeSQLiteDatabase \n" + " Insere dados existentes banco novo", e.getMessage(), errors.toString());
            // Drops the rebuilt tables, filled or not, so their names are free for the renames
            // that follow.
            DeletarBancoNovo(db);
            // Turns each backup back into a live table, for example usuario19 into usuario. The
            // data survives in tables that keep the backup layout rather than the onCreate one.
            AlterarNomeTabela(db, oldVersion);
            // As in the first catch, the exception reaches SQLiteOpenHelper, so the stored version
            // is not advanced and onUpgrade runs again on the next open.
            throw e;
        }
        // Reached only when every copy-back has succeeded. It removes this run's backups along
        // with any leftover tables carrying a lower suffix.
        DeletarBancoVelho(db, oldVersion);
    }

    /**
     * Drops every backup table whose numeric suffix runs from 0 to oldVersion inclusive. "IF
     * EXISTS" makes suffixes that were never used harmless. Each pass issues 36 DROP statements,
     * so oldVersion 19 gives 20 passes and 720 statements. A negative oldVersion runs no pass at
     * all.
     */
    public void DeletarBancoVelho(SQLiteDatabase db, int oldVersion) {
        // Live tables, which carry no suffix, are not named here, and backups with a suffix above
        // oldVersion are left in place.
        for (int i = 0; i <= oldVersion; i++) {
            db.execSQL("DROP TABLE IF EXISTS usuario" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS loja" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS codigo_barras" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS produto_pre_contagem" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_pre_contagem" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_produto_pre_contagem" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS balanco" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS produto_balanco" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_balanco" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_produto_balanco" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pedido" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pedido_selecionado" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS item_pedido" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS validade_produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_pedido" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_item_pedido" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_validade_produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS concorrente" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pesquisa_preco" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS produto_pesquisa" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pesquisa_preco_hipcow" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS item_pesquisa_hipcow" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS novo_produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_pesquisa" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_produto_pesquisa" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS coleta_dado" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS coleta_dado_produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_coleta_dado" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS historico_coleta_dado_produto" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS separacao" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pedido_selecionado_separacao" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pedido_separacao" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS item_pedido_separacao" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS pedido_dav" + i + ";");
            db.execSQL("DROP TABLE IF EXISTS item_pedido_dav" + i + ";");
        }

    }

    /**
     * Renames each of the 36 backups for oldVersion to its live name, for example produto19 to
     * produto. ALTER TABLE ... RENAME fails if the target name already exists or the source is
     * missing, so the live tables must be dropped first, as onUpgrade's second catch does with
     * DeletarBancoNovo. The renamed tables keep the columns and constraints of the backup
     * definitions. The first failing rename stops the method and leaves the earlier renames in
     * place.
     */
    private void AlterarNomeTabela(SQLiteDatabase db, int oldVersion) {
        db.execSQL("ALTER TABLE usuario" + oldVersion + " RENAME TO usuario;");
        db.execSQL("ALTER TABLE loja" + oldVersion + " RENAME TO loja;");
        db.execSQL("ALTER TABLE codigo_barras" + oldVersion + " RENAME TO codigo_barras;");
        db.execSQL("ALTER TABLE produto" + oldVersion + " RENAME TO produto;");
        db.execSQL("ALTER TABLE produto_pre_contagem" + oldVersion + " RENAME TO produto_pre_contagem;");
        db.execSQL("ALTER TABLE historico_pre_contagem" + oldVersion + " RENAME TO historico_pre_contagem;");
        db.execSQL("ALTER TABLE historico_produto_pre_contagem" + oldVersion + " RENAME TO historico_produto_pre_contagem;");
        db.execSQL("ALTER TABLE balanco" + oldVersion + " RENAME TO balanco;");
        db.execSQL("ALTER TABLE produto_balanco" + oldVersion + " RENAME TO produto_balanco;");
        db.execSQL("ALTER TABLE historico_balanco" + oldVersion + " RENAME TO historico_balanco;");
        db.execSQL("ALTER TABLE historico_produto_balanco" + oldVersion + " RENAME TO historico_produto_balanco;");
        db.execSQL("ALTER TABLE pedido" + oldVersion + " RENAME TO pedido;");
        db.execSQL("ALTER TABLE pedido_selecionado" + oldVersion + " RENAME TO pedido_selecionado;");
        db.execSQL("ALTER TABLE item_pedido" + oldVersion + " RENAME TO item_pedido;");
        db.execSQL("ALTER TABLE validade_produto" + oldVersion + " RENAME TO validade_produto;");
        db.execSQL("ALTER TABLE historico_pedido" + oldVersion + " RENAME TO historico_pedido;");
        db.execSQL("ALTER TABLE historico_item_pedido" + oldVersion + " RENAME TO historico_item_pedido;");
        db.execSQL("ALTER TABLE historico_validade_produto" + oldVersion + " RENAME TO historico_validade_produto;");
        db.execSQL("ALTER TABLE concorrente" + oldVersion + " RENAME TO concorrente;");
        db.execSQL("ALTER TABLE pesquisa_preco" + oldVersion + " RENAME TO pesquisa_preco;");
        db.execSQL("ALTER TABLE produto_pesquisa" + oldVersion + " RENAME TO produto_pesquisa;");
        db.execSQL("ALTER TABLE pesquisa_preco_hipcow" + oldVersion + " RENAME TO pesquisa_preco_hipcow;");
        db.execSQL("ALTER TABLE item_pesquisa_hipcow" + oldVersion + " RENAME TO item_pesquisa_hipcow;");
        db.execSQL("ALTER TABLE novo_produto" + oldVersion + " RENAME TO novo_produto;");
        db.execSQL("ALTER TABLE historico_pesquisa" + oldVersion + " RENAME TO historico_pesquisa;");
        db.execSQL("ALTER TABLE historico_produto_pesquisa" + oldVersion + " RENAME TO historico_produto_pesquisa;");
        db.execSQL("ALTER TABLE coleta_dado" + oldVersion + " RENAME TO coleta_dado;");
        db.execSQL("ALTER TABLE coleta_dado_produto" + oldVersion + " RENAME TO coleta_dado_produto;");
        db.execSQL("ALTER TABLE historico_coleta_dado" + oldVersion + " RENAME TO historico_coleta_dado;");
        db.execSQL("ALTER TABLE historico_coleta_dado_produto" + oldVersion + " RENAME TO historico_coleta_dado_produto;");
        db.execSQL("ALTER TABLE separacao" + oldVersion + " RENAME TO separacao;");
        db.execSQL("ALTER TABLE pedido_selecionado_separacao" + oldVersion + " RENAME TO pedido_selecionado_separacao;");
        db.execSQL("ALTER TABLE pedido_separacao" + oldVersion + " RENAME TO pedido_separacao;");
        db.execSQL("ALTER TABLE item_pedido_separacao" + oldVersion + " RENAME TO item_pedido_separacao;");
        db.execSQL("ALTER TABLE pedido_dav" + oldVersion + " RENAME TO pedido_dav;");
        db.execSQL("ALTER TABLE item_pedido_dav" + oldVersion + " RENAME TO item_pedido_dav;");
    }


    /**
     * Drops the unsuffixed live tables. IF EXISTS turns each drop into a no-op when the table is
     * absent, so this works on a partly built schema. Dropping produto also drops its descricao
     * index. The method is public and removes all data in these tables, so any caller must first
     * copy what it needs, as onUpgrade does with its backups.
     */
    public void DeletarBancoNovo(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS usuario;");
        db.execSQL("DROP TABLE IF EXISTS loja;");
        db.execSQL("DROP TABLE IF EXISTS codigo_barras;");
        db.execSQL("DROP TABLE IF EXISTS produto;");
        db.execSQL("DROP TABLE IF EXISTS produto_pre_contagem;");
        db.execSQL("DROP TABLE IF EXISTS historico_pre_contagem;");
        db.execSQL("DROP TABLE IF EXISTS historico_produto_pre_contagem;");
        db.execSQL("DROP TABLE IF EXISTS balanco;");
        db.execSQL("DROP TABLE IF EXISTS produto_balanco;");
        db.execSQL("DROP TABLE IF EXISTS historico_balanco;");
        db.execSQL("DROP TABLE IF EXISTS historico_produto_balanco;");
        db.execSQL("DROP TABLE IF EXISTS pedido;");
        db.execSQL("DROP TABLE IF EXISTS pedido_selecionado;");
        db.execSQL("DROP TABLE IF EXISTS item_pedido;");
        db.execSQL("DROP TABLE IF EXISTS validade_produto;");
        db.execSQL("DROP TABLE IF EXISTS historico_pedido;");
        db.execSQL("DROP TABLE IF EXISTS historico_item_pedido;");
        db.execSQL("DROP TABLE IF EXISTS historico_validade_produto;");
        db.execSQL("DROP TABLE IF EXISTS concorrente;");
        db.execSQL("DROP TABLE IF EXISTS pesquisa_preco;");
        db.execSQL("DROP TABLE IF EXISTS produto_pesquisa;");
        db.execSQL("DROP TABLE IF EXISTS pesquisa_preco_hipcow;");
        db.execSQL("DROP TABLE IF EXISTS item_pesquisa_hipcow;");
        db.execSQL("DROP TABLE IF EXISTS novo_produto;");
        db.execSQL("DROP TABLE IF EXISTS historico_pesquisa;");
        db.execSQL("DROP TABLE IF EXISTS historico_produto_pesquisa;");
        db.execSQL("DROP TABLE IF EXISTS coleta_dado;");
        db.execSQL("DROP TABLE IF EXISTS coleta_dado_produto;");
        db.execSQL("DROP TABLE IF EXISTS historico_coleta_dado;");
        db.execSQL("DROP TABLE IF EXISTS historico_coleta_dado_produto;");
        db.execSQL("DROP TABLE IF EXISTS separacao;");
        db.execSQL("DROP TABLE IF EXISTS pedido_selecionado_separacao;");
        db.execSQL("DROP TABLE IF EXISTS pedido_separacao;");
        db.execSQL("DROP TABLE IF EXISTS item_pedido_separacao;");
        // onCreate creates none of these four historico names for separacao, so on a file built by
        // this helper these drops find nothing; IF EXISTS keeps them from failing.
        db.execSQL("DROP TABLE IF EXISTS historico_separacao;");
        db.execSQL("DROP TABLE IF EXISTS historico_pedido_selecionado_separacao;");
        db.execSQL("DROP TABLE IF EXISTS historico_pedido_separacao;");
        db.execSQL("DROP TABLE IF EXISTS historico_item_pedido_separacao;");
        db.execSQL("DROP TABLE IF EXISTS pedido_dav;");
        db.execSQL("DROP TABLE IF EXISTS item_pedido_dav;");
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws and refuses to open a file with a higher
     * version. This empty override lets the open continue, and the helper then stores DB_VERSION
     * in the file while every table stays as it is. For example, a file at version 21 opened with
     * 20 keeps its schema and data but is marked 20, so a later build at 21 runs onUpgrade(db, 20,
     * 21) on it.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
