package br.com.zenrebex.hipcontagem.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterPrecoEmbalagem;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterProdutoSemBarra;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterRecebimentoPesado;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterSeparacaoPesado;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoColetaDAO;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoHipcowDAO;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.UsuarioDAO;
import br.com.zenrebex.hipcontagem.fragment.AtualizarDadosFragment;
import br.com.zenrebex.hipcontagem.fragment.AtualizarProdutoFragment;
import br.com.zenrebex.hipcontagem.fragment.ComunicacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.ConfigServerFragment;
import br.com.zenrebex.hipcontagem.fragment.LoginFragment;
import br.com.zenrebex.hipcontagem.fragment.MenuFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola.AuditoriaGondolaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola.PrecoAlteradoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentBalanco.AlterarContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentBalanco.ContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentBalanco.HistoricoContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentBalanco.LojaBalancoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentBalanco.ZerarContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado.AlterarColetaDadoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado.ColetaDadoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado.HistoricoColetaDadoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado.LojaColetaDadoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado.ZerarColetaDadoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.HistoricoPesquisaPrecoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.ListaPesquisaPercoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.ListaProdutoNovoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.LojaConcorrenteFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.PesquisaPercoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco.ZerarPesquisaPrecoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem.AlterarPreContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem.HistoricoPreContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem.LojaBalancoPreContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem.PreContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem.ZerarPreContagemFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria.AlterarContagemRecebimentoMercadoriaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria.ContagemRecebimentoMercadoriaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria.HistoricoRecebimentoMercaddoriaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria.LojaRecebimentoMercadoriaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria.ZerarRecebimentoMercadoriaFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.AlterarContagemSeparacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.ContagemSeparacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.ListaProdutoSeparationFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.LojaSeparacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.PedidoSeparacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.ZerarSeparacaoFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav.ListaProdutoSeparacaoDavFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav.LojaSeparacaoDavFragment;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav.ZerarSeparacaoDavFragment;
import br.com.zenrebex.hipcontagem.model.AndroidInformation;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ColetaDado;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.ConferenciaSeparacao;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.HistoricoPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.PrecoEmbalagem;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoAlterado;
import br.com.zenrebex.hipcontagem.model.ProdutoCodBarra;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.model.ProdutoGondola;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;
import br.com.zenrebex.hipcontagem.model.Separacao;
import br.com.zenrebex.hipcontagem.model.Token;
import br.com.zenrebex.hipcontagem.model.UltimaLeitura;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.rest.RestAddress;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDeleteDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDeleteDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDeleteDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts every screen of the app as a fragment. It holds what the screens share (the user, the
 * store, the lists each module works on), the views around the screen (toolbar, drawer,
 * information panels, loading message and floating buttons), and the handlers that the screens'
 * requests report to. Screens are changed by code through the mudarFragment* methods.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public Toolbar toolbar;
    public NavigationView navigationView;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    public SwipeRefreshLayout swipeView;
    /**
     * The drawer's menu.
     */
    public Menu menu;

    public InputMethodManager methodManager;

    /**
     * Panel with the store and user of the session, shown over the working screens.
     */
    public LinearLayout layout_geral;
    private TextView text_geral;
    public ProgressBar progressbar_geral;
    public TextView text_message_produto;
    public LinearLayout layout_informacao_principal, layout_informacao_secundario, layout_informacao_separacao, layout_exportar_csv;
    public TextView text_nome_loja, text_nome_concorrente, text_nome_separacao, text_informacao_2, text_informacao_3, text_nome_loja_destino;
    public ImageView image_view_reenviar_contagem;
    public FloatingActionButton float_produto_sem_barra, fab_novo_coleta_dado, fab_list_Separacao;
    public FloatingActionMenu float_menu_auditoria, float_menu_config;
    public com.github.clans.fab.FloatingActionButton float_auditoria_produto_all, float_mais_informacoes, float_preco_especiais, float_config;

    public int versaoSDK;
    public int density;
    public PackageInfo pInfo;
    public boolean celularTemCamera;

    /**
     * Device data and licence answer handed over by LoadingActivity; null when it never reached
     * the server.
     */
    public AndroidInformation androidInformation;
    /**
     * The server address is missing or did not answer: the screens work offline.
     */
    public boolean isIpIncorreto;
    /**
     * LoadingActivity reached the server, or found it could not and opened the app to fix it.
     */
    public boolean isConnected;
    /**
     * The device has no users yet, so they still have to be downloaded.
     */
    public boolean isDownloadUsers;
    /**
     * The settings screen was opened from the login screen's button, with no user logged in.
     */
    public boolean isFloatConfigLogin;
    /**
     * A CNPJ change is under way on the settings screen.
     */
    public boolean trocarcnpj;
    /**
     * A task of the current screen is running.
     */
    public boolean isTaskOn;
    public boolean downloadInformation;
    public boolean isAppSegundoPlano;

    public Usuario usuario;
    public Loja loja;
    public List<Loja> lojas;
    /**
     * Routine that ComunicacaoFragment sends: 1 pre-count, 2 count, 3 receiving, 6 collection,
     * 7 price research, 8 separation, 9 DAV separation.
     */
    public int option;
    public int selectedItemPosition = -1;

    /**
     * The state each module's screens share, kept while the user moves between them.
     */
    public List<Balanco> balancos;
    private Balanco balancoSelecionado;
    public List<Balanco> historicoBalancos;
    public ContagemProduto contagemProduto;
    public boolean isAutalizaListaBalanco, isBalancoFechado, isReenviaPreContagem, historicoSelecionado;
    public List<Produto> produtosSemBarra, produtosSemBarraAlterar;
    public UltimaLeitura ultimaLeituraContagem, ultimaLeituraAlterarContagem, ultimaLeituraPreContagem,
            ultimaLeituraAlterarPreContagem, ultimaLeituraColetaDado, ultimaLeituraAlterarColetaDado,
            ultimaLeituraPesquisaPerco, ultimaLeituraRecebimentoMercadoriaContagem,
            ultimaLeituraRecebimentoMercadoriaAlterarContagem, ultimaLeituraSeparacaoContagem,
            ultimaLeituraSeparacaoAletraContagem;

    public Coleta coleta;
    public ColetaDado coletaDado;
    public List<ColetaDado> coletaDados;
    public List<Coleta> coletaEnviados;
    public Produto produtoSelecionando;

    public List<Concorrente> concorrentes;
    public Concorrente concorrenteSelecionado;
    public ProdutoConcorrente concorrente;
    public List<PesquisaPreco> pesquisaPrecos;
    public List<ProdutoConcorrente> pesquisaPrecosEnviados;
    public PesquisaPreco pesquisaPreco;
    public List<ProdutoPesquisa> produtoPesquisas;
    public ProdutoPesquisa produtoPesquisa;
    public boolean isListaPesquisapreco, isAddNovoProduto;
    public int ultimoFragmentOnPesquisaPerco;

    public List<Pedido> pedidos;
    public List<PedidoSelecionado> pedidosAgurpados;
    public PedidoSelecionado pedidosSelecionado;
    public List<Integer> posicoesPedidosRecebimento;
    public List<ItemPedido> itemPedidos, itemPedidosPesados, itemPedidosPesadosAlterar;
    public List<HistoricoPedido> historicoPedidosRecebidos;
    public HistoricoPedido historicoPedidosRecebidoSelecionado;
    public boolean isRecebimentoIniciado;
    public int ultimoFragmentOnRecebimentoMercadoria;

    public List<Separacao> separacoes;
    public PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao;
    public List<PedidoSeparacao> pedidoSeparacaoList, removerPedidos;
    public List<ProdutoSeparacao> itemSeparacaoPedidosPesados, itemSeparacaoPedidosPesadosAlterar;

    public List<PedidoDav> pedidoDavs;
    public PedidoDav pedidoDavSelecionado;

    public ProdutoAlterado produtoAlterado;
    public List<PrecoEmbalagem> precoEmbalagems;
    public boolean isAtualizarProduto;

    /**
     * The screen on show.
     */
    private Fragment fragment;
    /**
     * The drawer item chosen last, reopened when a screen comes back to it.
     */
    private MenuItem item;
    /**
     * Set by a screen's montaScan before it opens the scanner, so its onResume keeps its fields;
     * back to 0 when another screen shows.
     */
    private int scan_usado;
    private boolean botaoLimparHistorico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        versaoSDK = Build.VERSION.SDK_INT;
        density = getResources().getDisplayMetrics().densityDpi;
        celularTemCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pInfo = null;
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.main_abrir_menu, R.string.main_fechar_menu);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The Up arrow of a screen that locked the drawer takes it back through its voltar().
        toggle.setToolbarNavigationClickListener(v -> chamarTela("voltar"));
        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
        swipeView = findViewById(R.id.swipeView);
        swipeView.setEnabled(false);

        layout_geral = findViewById(R.id.layout_geral);
        text_geral = findViewById(R.id.text_geral);
        progressbar_geral = findViewById(R.id.progressbar_geral);
        text_message_produto = findViewById(R.id.text_message_produto);
        layout_informacao_principal = findViewById(R.id.layout_informacao_principal);
        layout_informacao_secundario = findViewById(R.id.layout_informacao_secundario);
        layout_informacao_separacao = findViewById(R.id.layout_informacao_separacao);
        layout_exportar_csv = findViewById(R.id.layout_exportar_csv);
        text_nome_loja = findViewById(R.id.text_nome_loja);
        text_nome_concorrente = findViewById(R.id.text_nome_concorrente);
        text_nome_separacao = findViewById(R.id.text_nome_separacao);
        text_informacao_2 = findViewById(R.id.text_informacao_2);
        text_informacao_3 = findViewById(R.id.text_informacao_3);
        text_nome_loja_destino = findViewById(R.id.text_nome_loja_destino);
        image_view_reenviar_contagem = findViewById(R.id.image_view_reenviar_contagem);
        float_produto_sem_barra = findViewById(R.id.float_produto_sem_barra);
        float_produto_sem_barra.setOnClickListener(v -> listarProdutosSemBarra());
        fab_novo_coleta_dado = findViewById(R.id.fab_novo_coleta_dado);
        fab_list_Separacao = findViewById(R.id.fab_list_Separacao);
        float_menu_auditoria = findViewById(R.id.float_menu_auditoria);
        float_auditoria_produto_all = findViewById(R.id.float_auditoria_produto_all);
        float_mais_informacoes = findViewById(R.id.float_mais_informacoes);
        float_preco_especiais = findViewById(R.id.float_preco_especiais);
        float_menu_config = findViewById(R.id.float_menu_config);
        float_config = findViewById(R.id.float_config);

        float_config.setOnClickListener(v -> {
            float_menu_config.close(false);
            isFloatConfigLogin = fragment instanceof LoginFragment;
            mudarFragmentLoing(-1);
        });

        Intent intent = getIntent();
        isConnected = intent.getBooleanExtra("isOk", false);
        isIpIncorreto = intent.getBooleanExtra("ipIncorreto", true);
        androidInformation = (AndroidInformation) intent.getSerializableExtra("androidInformation");
        isDownloadUsers = !new UsuarioDAO(this).existeUsuario();

        // With no server address there is nothing to log in against yet: the settings come first.
        if (isConnected && PrefsUtil.getEndereco(this).trim().replace("http://", "").isEmpty()) {
            isFloatConfigLogin = true;
            mudarFragmentLoing(-1);
        } else {
            voltarLoginFragment();
        }
    }

    /**
     * Shows a screen in the content area and keeps it as the current one, under the app's title
     * until the screen sets its own.
     */
    private void trocarFragment(Fragment novoFragment) {
        fragment = novoFragment;
        getSupportActionBar().setTitle(R.string.app_name);
        scan_usado = 0;
        float_menu_config.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_conteudo, novoFragment).commitAllowingStateLoss();
    }

    /**
     * The screens reached from the login and the menu: -4 developer screen, -1 settings, 0 menu,
     * 10 leaves the app; each module adds its menu code.
     */
    public void mudarFragmentLoing(int opcao) {
        switch (opcao) {
            case -4:
                startActivity(new Intent(this, ConfigDesenvActivity.class));
                break;
            case -1:
                desabilitaLoading(false);
                drawerLOCKED();
                trocarFragment(new ConfigServerFragment());
                break;
            case 0:
                mudarFragmentMenu();
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                option = opcao;
                modulo(opcao).abrir();
                break;
            case 10:
                finishAffinity();
                break;
        }
    }

    public void mudarFragmentMenu() {
        mostrarGrupo(0);
        desabilitaLoading(false);
        fecharAuditoria(false);
        layout_informacao_principal.setVisibility(View.GONE);
        layout_informacao_secundario.setVisibility(View.GONE);
        layout_informacao_separacao.setVisibility(View.GONE);
        drawerUNLOCKED();
        navigationView.setCheckedItem(R.id.nav_menu);
        trocarFragment(new MenuFragment());
    }

    /**
     * Back to the login screen, with no user logged in.
     */
    public void voltarLoginFragment() {
        usuario = null;
        isFloatConfigLogin = false;
        desabilitaLoading(false);
        fecharAuditoria(false);
        drawerLOCKED();
        layout_informacao_principal.setVisibility(View.GONE);
        layout_informacao_secundario.setVisibility(View.GONE);
        layout_informacao_separacao.setVisibility(View.GONE);
        trocarFragment(new LoginFragment());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        item = menuItem;
        drawer.closeDrawer(GravityCompat.START);
        int id = menuItem.getItemId();
        if (id == R.id.nav_menu) {
            mudarFragmentMenu();
        } else if (id == R.id.nav_configuracao) {
            isFloatConfigLogin = false;
            mudarFragmentLoing(-1);
        } else if (id == R.id.nav_sair) {
            voltarLoginFragment();
        } else if (id == R.id.nav_atualizar_dados) {
            drawerUNLOCKED();
            trocarFragment(new AtualizarDadosFragment());
        } else if (id == R.id.nav_atualizar_produtos) {
            drawerUNLOCKED();
            trocarFragment(new AtualizarProdutoFragment());
        } else {
            for (Modulo modulo : modulos()) {
                if (modulo.item(id)) {
                    break;
                }
            }
        }
        return true;
    }

    public MenuItem getItem() {
        return item;
    }

    /**
     * Drawer closed and locked, toolbar shown.
     */
    public void drawerLOCKED() {
        toolbar.setVisibility(View.VISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Drawer locked and the toolbar's drawer button hidden, for screens that go back by their own
     * button.
     */
    public void drawerLOCKEDSemToobar() {
        drawerLOCKED();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void drawerUNLOCKED() {
        toolbar.setVisibility(View.VISIBLE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
    }

    /**
     * The floating button menu of the settings: 1 on the menu online, 3 on the login screen while
     * the settings were never saved, 4 on the menu offline. Each module's entries join here.
     */
    public void exibeMenuConfig(int opcao) {
        float_menu_config.setVisibility(View.VISIBLE);
        float_config.setVisibility(View.VISIBLE);
    }

    /**
     * 1 shows the toolbar's option to clear the history of the module on show, 0 hides it.
     */
    public void mostraBotaoMenu(int opcao) {
        botaoLimparHistorico = opcao == 1;
        invalidateOptionsMenu();
    }

    /**
     * Replaces the session panel by a loading message.
     */
    public void habilitaLoading(String mensagem) {
        layout_geral.setVisibility(View.GONE);
        text_message_produto.setText(mensagem);
        text_message_produto.setVisibility(View.VISIBLE);
        progressbar_geral.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading message; mostrarGeral shows the session panel again.
     */
    public void desabilitaLoading(boolean mostrarGeral) {
        progressbar_geral.setVisibility(View.GONE);
        text_message_produto.setVisibility(View.GONE);
        if (loja != null && usuario != null) {
            text_geral.setText(getString(R.string.main_geral, loja.getNome(), usuario.getUsername()));
        }
        layout_geral.setVisibility(mostrarGeral ? View.VISIBLE : View.GONE);
    }

    public int getScan_usado() {
        return scan_usado;
    }

    public void setScan_usado(int scan_usado) {
        this.scan_usado = scan_usado;
    }

    public Balanco getBalancoSelecionado() {
        return balancoSelecionado;
    }

    public void setBalancoSelecionado(Balanco balancoSelecionado) {
        this.balancoSelecionado = balancoSelecionado;
    }

    /**
     * The support password of the day: up to six digits computed from today's date, known to the
     * support team.
     */
    public String geraSenhaDia() {
        Calendar hoje = Calendar.getInstance();
        int dia = hoje.get(Calendar.DAY_OF_MONTH);
        int mes = hoje.get(Calendar.MONTH) + 1;
        int ano = hoje.get(Calendar.YEAR);
        return String.valueOf((dia * 3779 + mes * 1231 + ano * 17) * 7 % 1000000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_toolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.limpar_historico).setVisible(botaoLimparHistorico);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code of the share Intent of a CSV file (compartilharCSV).
     */
    private static final int CODIGO_CSV = 7;

    /**
     * A scan reaches the screen that opened the scanner through its setEdit_codigo. Once a CSV
     * was handed on, the sending screen records it as sent (gerarHistoricoCSV, which deletes the
     * file), or the file is deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODIGO_CSV) {
            if (!chamarTela("gerarHistoricoCSV")) {
                deletarCSV();
            }
            return;
        }
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            entregarLeitura(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands a scanned code to the screen on show, through the setEdit_codigo that every screen
     * which scans has. A code that is not a number, which the screens can't read, is reported as
     * not found.
     */
    private void entregarLeitura(String codigo) {
        try {
            chamarTela("setEdit_codigo", codigo);
        } catch (NumberFormatException e) {
            inicializarDialogMensagem(getString(R.string.produtonaoencontrado), R.layout.dialog_default_alert_warning);
        }
    }

    /**
     * Calls a public method of the screen on show, by name, when it has one. Several screens share
     * the same entry points (setEdit_codigo, setupSpinnerValues, semConexcao) without a common
     * type.
     */
    private boolean chamarTela(String metodo, Object... argumentos) {
        if (fragment == null) {
            return false;
        }
        try {
            for (Method candidato : fragment.getClass().getMethods()) {
                if (candidato.getName().equals(metodo) && aceita(candidato.getParameterTypes(), argumentos)) {
                    candidato.invoke(fragment, argumentos);
                    return true;
                }
            }
            return false;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean aceita(Class<?>[] tipos, Object[] argumentos) {
        if (tipos.length != argumentos.length) {
            return false;
        }
        for (int i = 0; i < tipos.length; i++) {
            if (!tipos[i].isInstance(argumentos[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        isAppSegundoPlano = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isAppSegundoPlano = false;
        super.onResume();
    }

    /**
     * Informative message dialog with an OK button.
     */
    public void inicializarDialogMensagem(String mensagem, int layout) {
        View view = getLayoutInflater().inflate(layout, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).show();
        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(mensagem);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The message a failed request shows, from the same list the start screen uses.
     */
    public String mensagemErro(Exception e, String metodo) {
        String mensagem;
        if (e == null || e.getMessage() == null || e.getMessage().isEmpty()) {
            mensagem = "Problema no servidor";
        } else if (e.getMessage().contains("failed to connect to") || e.getMessage().contains("Failed to connect to")) {
            mensagem = getString(R.string.message_erro_conexao);
        } else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage())) {
            mensagem = "Tempo de conexão excedido";
        } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage())) {
            mensagem = "Refaça o login no aplicativo";
        } else if (e.getMessage().contains("código de resposta: 500")) {
            mensagem = "Problema no servidor";
        } else {
            mensagem = e.getMessage();
        }
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            PrefsUtil.geradorLogs(this, getClass().getName(), metodo, e.getMessage(), sw.toString());
        }
        return mensagem;
    }

    /**
     * The server answered the ping of the settings screen. Its address is saved; without a token
     * (or device data) the app starts over so LoadingActivity runs the licence check on the new
     * address, otherwise the stores are fetched.
     */
    public HandlerTask handlerServeConig = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (fragment instanceof ConfigServerFragment) {
                ConfigServerFragment configServerFragment = (ConfigServerFragment) fragment;
                PrefsUtil.saveEndereco(MainActivity.this, "http://" + configServerFragment.edit_endereco.getText().toString().trim());
                if (PrefsUtil.getToken(MainActivity.this).trim().isEmpty() || androidInformation == null) {
                    startActivity(new Intent(MainActivity.this, LoadingActivity.class));
                    finish();
                } else {
                    isIpIncorreto = false;
                    new TaskRest(TaskRest.RequestMethod.GET, handlerLoja, MainActivity.this, PrefsUtil.getToken(MainActivity.this))
                            .execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                                    PrefsUtil.getEndereco(MainActivity.this), androidInformation.getMacAddress(),
                                    androidInformation.getSerial(), getString(R.string.app_name)));
                }
            } else if (fragment instanceof AtualizarDadosFragment) {
                // The server refused the token the update was using: a new one is asked for, as
                // LoadingActivity asks for it, before the update goes on.
                new TaskRest(TaskRest.RequestMethod.POST, handlerTokenAtualizacao, MainActivity.this)
                        .execute(PrefsUtil.getEndereco(MainActivity.this).trim() + "/token",
                                new JsonParser<>(AndroidInformation.class).fromObject(androidInformation).replace("{", "")
                                        .replaceAll("\"", "").replace(":", "=").replace(",", "&").replace("}", ""));
            }
        }

        @Override
        public void onError(Exception erro) {
            if (fragment instanceof AtualizarDadosFragment) {
                falha(erro, "handlerServeConig");
            } else {
                falhaConfiguracao(erro, "handlerServeConig");
            }
        }
    };

    private final HandlerTask handlerTokenAtualizacao = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            PrefsUtil.saveToken(MainActivity.this, new JsonParser<>(Token.class).toObject(valueRead).getToken());
            if (fragment instanceof AtualizarDadosFragment) {
                ((AtualizarDadosFragment) fragment).TentarNovamente();
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerTokenAtualizacao");
        }
    };

    /**
     * The settings screen could not reach the server: its fields are released again and the
     * reason is shown.
     */
    private void falhaConfiguracao(Exception erro, String metodo) {
        if (fragment instanceof ConfigServerFragment) {
            ConfigServerFragment configServerFragment = (ConfigServerFragment) fragment;
            configServerFragment.configSuccess = false;
            configServerFragment.onResume();
            inicializarDialogMensagem(mensagemErro(erro, metodo), R.layout.dialog_default_alert_error);
        }
    }

    /**
     * The server's stores, saved on the device for the settings screen's store list.
     */
    public HandlerTask handlerLoja = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            List<Loja> lojasServidor = new JsonParser<>(Loja.class).toList(valueRead, Loja[].class);
            LojaDAO lojaDAO = new LojaDAO(MainActivity.this);
            lojaDAO.excluirLoja();
            lojaDAO.inserirLoja(lojasServidor);
            if (fragment instanceof ConfigServerFragment) {
                ConfigServerFragment configServerFragment = (ConfigServerFragment) fragment;
                configServerFragment.configSuccess = true;
                configServerFragment.onResume();
            }
        }

        @Override
        public void onError(Exception erro) {
            falhaConfiguracao(erro, "handlerLoja");
        }
    };

    /**
     * The users the server allows on this device replace the ones saved, then the login screen
     * checks the typed user and password against them.
     */
    public HandlerTask handlerBuscarUsarioHipcow = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            List<Usuario> usuarios = new JsonParser<>(Usuario.class).toList(valueRead, Usuario[].class);
            UsuarioDAO usuarioDAO = new UsuarioDAO(MainActivity.this);
            usuarioDAO.deletarUsuarios();
            usuarioDAO.inserirUsuario(usuarios);
            isDownloadUsers = false;
            if (fragment instanceof LoginFragment) {
                ((LoginFragment) fragment).verrificarUsuario();
            }
        }

        @Override
        public void onError(Exception erro) {
            if (fragment instanceof LoginFragment) {
                ((LoginFragment) fragment).bloquearCampos(false);
                inicializarDialogMensagem(mensagemErro(erro, "handlerBuscarUsarioHipcow"), R.layout.dialog_default_alert_warning);
            }
        }
    };

    /**
     * The store found for the CNPJ typed on the settings screen is confirmed, then the device is
     * moved to it.
     */
    public HandlerTask handlerConsultaCNPJ = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            String nomeLoja = new JsonParser<>(String.class).toObject(valueRead);
            if (nomeLoja == null || nomeLoja.trim().isEmpty()) {
                trocarcnpj = false;
                inicializarDialogMensagem(getString(R.string.message_erro_cnpj), R.layout.dialog_default_alert_warning);
                return;
            }
            View view = getLayoutInflater().inflate(R.layout.dialog_default_question, null);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setView(view).show();
            ((TextView) view.findViewById(R.id.text_title_mesage)).setText(getString(R.string.lbl_confirmacao));
            ((TextView) view.findViewById(R.id.text_message_default_question)).setText(nomeLoja);
            if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
            }
            ((Button) view.findViewById(R.id.btn_sim)).setOnClickListener(v -> {
                dialog.dismiss();
                new TaskRest(TaskRest.RequestMethod.POST, handlerAlterarCNPJ, MainActivity.this)
                        .execute(PrefsUtil.getEndereco(MainActivity.this).trim() + "/api/Register/AlterarCNPJ",
                                new JsonParser<>(AndroidInformation.class).fromObject(androidInformation));
            });
            ((Button) view.findViewById(R.id.btn_nao)).setOnClickListener(v -> {
                trocarcnpj = false;
                dialog.dismiss();
            });
        }

        @Override
        public void onError(Exception erro) {
            trocarcnpj = false;
            inicializarDialogMensagem(mensagemErro(erro, "handlerConsultaCNPJ"), R.layout.dialog_default_alert_error);
        }
    };

    private final HandlerTask handlerAlterarCNPJ = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            trocarcnpj = false;
            AndroidInformation resposta = new JsonParser<>(AndroidInformation.class).toObject(valueRead);
            if (resposta.isSuccess()) {
                inicializarDialogMensagem(getString(R.string.message_cadastro_sucesso, String.valueOf(resposta.getInsertCode())), R.layout.dialog_default_alert_sucess);
            } else {
                inicializarDialogMensagem(getString(R.string.message_cadastro_erro), R.layout.dialog_default_alert_warning);
            }
        }

        @Override
        public void onError(Exception erro) {
            trocarcnpj = false;
            inicializarDialogMensagem(mensagemErro(erro, "handlerAlterarCNPJ"), R.layout.dialog_default_alert_error);
        }
    };

    /**
     * The counting screens' floating button: the products without barcode of the screen's work
     * (the balanço's, the store's while collecting, the weighed items of a receiving), one of
     * which goes to the screen's populaProdutoSemBarra (populaItemPedidoPesado).
     */
    private void listarProdutosSemBarra() {
        if (fragment instanceof ContagemRecebimentoMercadoriaFragment) {
            mostrarItensPesados(itemPedidosPesados);
        } else if (fragment instanceof AlterarContagemRecebimentoMercadoriaFragment) {
            mostrarItensPesados(itemPedidosPesadosAlterar);
        } else if (fragment instanceof ColetaDadoFragment) {
            new TaskGetListDAO(handlerTaskGetListDAO, 9, loja.getCod()).execute(this);
        } else if (fragment instanceof AlterarContagemFragment) {
            mostrarProdutosSemBarra(produtosSemBarraAlterar);
        } else {
            mostrarProdutosSemBarra(produtosSemBarra);
        }
    }

    private void mostrarProdutosSemBarra(List<Produto> produtos) {
        AlertDialog[] dialogo = new AlertDialog[1];
        dialogo[0] = dialogoLista(R.string.main_produto_sem_barra, new RVAdapterProdutoSemBarra(produtos, this, produto -> {
            dialogo[0].dismiss();
            chamarTela("populaProdutoSemBarra", produto);
        }));
    }

    /**
     * The back key: a screen that locked the drawer goes back through its own voltar(), any other
     * screen of a module back to the menu, and without a user back to the login.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fragment instanceof LoginFragment || fragment instanceof MenuFragment) {
            super.onBackPressed();
        } else if (toggle.isDrawerIndicatorEnabled() || !chamarTela("voltar")) {
            if (usuario == null) {
                voltarLoginFragment();
            } else {
                mudarFragmentMenu();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.limpar_historico) {
            new TaskDeleteDAO(handlerTaskDeleteDAO, option, loja.getCod()).execute(this);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A task of a screen failed: the loading message goes away, and the module of the screen
     * handles the failure, or its reason is shown.
     */
    private void falha(Exception erro, String metodo) {
        desabilitaLoading(false);
        swipeView.setRefreshing(false);
        for (Modulo modulo : modulos()) {
            if (modulo.falha(erro)) {
                return;
            }
        }
        inicializarDialogMensagem(mensagemErro(erro, metodo), R.layout.dialog_default_alert_error);
    }

    /**
     * Lists read from the device. Option 0 gives the stores: all of them, of which the user's
     * fill the screen's store picker, or the one stored in the settings, whose products are then
     * checked before the screen loads its list.
     */
    public HandlerTaskGetListDAO handlerTaskGetListDAO = new HandlerTaskAdapterGetListDAO() {
        @Override
        public void onSuccess(Object object, int opcao) {
            if (opcao == 0) {
                lojasLidas(object);
                return;
            }
            if (opcao == 9) {
                mostrarProdutosSemBarra((List<Produto>) object);
                return;
            }
            for (Modulo modulo : modulos()) {
                if (modulo.lista(object, opcao)) {
                    return;
                }
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerTaskGetListDAO");
        }
    };

    private void lojasLidas(Object object) {
        if (object instanceof List) {
            lojas = new ArrayList<>();
            lojas.add(new Loja(0, getString(R.string.main_selecione)));
            for (Object lida : (List<?>) object) {
                Loja lojaLida = (Loja) lida;
                if (usuario == null || "0".equals(usuario.getLojas())
                        || Arrays.asList(usuario.getLojas().split(",")).contains(String.valueOf(lojaLida.getCod()))) {
                    lojas.add(lojaLida);
                }
            }
            chamarTela("setupSpinnerValues");
        } else if (object != null) {
            loja = (Loja) object;
            lojas = new ArrayList<>(Collections.singletonList(loja));
            text_nome_loja.setText(loja.getNome());
            new TaskDAOVerificar(handlerTaskDAOVerificar, 5, loja).execute(this);
        } else if (!chamarTela("semConexcao")) {
            desabilitaLoading(false);
            inicializarDialogMensagem(getString(R.string.message_sem_db_produtos), R.layout.dialog_default_alert_warning);
        }
    }

    /**
     * Checks made on the device. Option 5 tells whether the store's products were downloaded: a
     * screen that can't work without them says so in its semConexcao.
     */
    public HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onSuccess(Boolean existes, int opcao) {
            if (opcao == 5 && !existes && chamarTela("semConexcao")) {
                return;
            }
            for (Modulo modulo : modulos()) {
                if (modulo.verificacao(existes, opcao)) {
                    return;
                }
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerTaskDAOVerificar");
        }
    };

    public HandlerTaskInsertDAO handlerTaskInsertDAO = new HandlerTaskAdapterInsertDAO() {
        @Override
        public void onSuccess(int opcao) {
            if (opcao == 1 && isAtualizarProduto) {
                isAtualizarProduto = false;
                codBarrasAtualizacao = null;
                desabilitaLoading(false);
                drawerUNLOCKED();
                inicializarDialogMensagem(getString(R.string.message_sucesso_atulizacao), R.layout.dialog_default_alert_sucess);
                return;
            }
            for (Modulo modulo : modulos()) {
                if (modulo.insercao(opcao)) {
                    return;
                }
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerTaskInsertDAO");
        }
    };

    /**
     * The history of the module on show was cleared from the toolbar.
     */
    private final HandlerTaskDeleteDAO handlerTaskDeleteDAO = new HandlerTaskAdapterDeleteDAO() {
        @Override
        public void onSuccess(int opcao) {
            modulo(opcao).historicoLimpo();
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerTaskDeleteDAO");
        }
    };

    /**
     * Opens the sending of the routine in option, for the data on show.
     */
    private void mudarFragmentComunicacao() {
        drawerUNLOCKED();
        trocarFragment(new ComunicacaoFragment());
    }

    /**
     * Shown once before the first scan (and again every 28 days): how the camera reads a code.
     */
    public void inicializarDialoInformativo() {
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).show();
        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(getString(R.string.main_informativo_leitura));
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            PrefsUtil.saveExibiMessageInformativo(this, true);
            PrefsUtil.saveDataMessageInformativo(this, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            dialog.dismiss();
        });
    }

    /**
     * The server's service is older than this app needs: nothing more can be done until it is
     * updated. With voltarMenu, OK leaves the screen for the menu.
     */
    public void inicializarDialogAtualizar(String mensagem, boolean voltarMenu) {
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).show();
        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(mensagem);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            dialog.dismiss();
            if (voltarMenu) {
                mudarFragmentMenu();
            }
        });
    }

    private List<ProdutoCodBarra> codBarrasAtualizacao;

    /**
     * Barcodes downloaded again by the products update; the store's products come next, and both
     * replace the ones on the device.
     */
    public HandlerTask handlerListarProdutoCodBarra = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (loja == null) {
                loja = new LojaDAO(MainActivity.this).getLoja(Integer.parseInt("0" + PrefsUtil.getLoja(MainActivity.this)));
            }
            if (loja == null) {
                isAtualizarProduto = false;
                desabilitaLoading(false);
                inicializarDialogMensagem(getString(R.string.main_sem_loja_produtos), R.layout.dialog_default_alert_warning);
                return;
            }
            codBarrasAtualizacao = new JsonParser<>(ProdutoCodBarra.class).toList(valueRead, ProdutoCodBarra[].class);
            new TaskRest(TaskRest.RequestMethod.GET, handlerListarProduto, MainActivity.this, PrefsUtil.getToken(MainActivity.this))
                    .execute(PrefsUtil.getEndereco(MainActivity.this) + String.format("/api/Produto/GetProdutos?loja=%s&macaddress=%s&serial=%s",
                            loja.getCod(), androidInformation.getMacAddress(), androidInformation.getSerial()));
        }

        @Override
        public void onError(Exception erro) {
            isAtualizarProduto = false;
            falha(erro, "handlerListarProdutoCodBarra");
        }
    };

    private final HandlerTask handlerListarProduto = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 1, loja, new JsonParser<>(Produto.class).toList(valueRead, Produto[].class),
                    codBarrasAtualizacao).execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            isAtualizarProduto = false;
            falha(erro, "handlerListarProduto");
        }
    };

    /**
     * What a module adds to the activity: how it opens from the menu, its drawer items, and its
     * part in the shared task handlers (each returns true when the result was its own).
     */
    private interface Modulo {
        default void abrir() {
        }

        default boolean item(int id) {
            return false;
        }

        default boolean lista(Object object, int opcao) {
            return false;
        }

        default boolean verificacao(Boolean existes, int opcao) {
            return false;
        }

        default boolean insercao(int opcao) {
            return false;
        }

        default boolean falha(Exception erro) {
            return false;
        }

        default void historicoLimpo() {
        }
    }

    /**
     * The module of a menu code (see MenuFragment).
     */
    private Modulo modulo(int opcao) {
        switch (opcao) {
            case 1:
                return moduloPreContagem;
            case 2:
                return moduloBalanco;
            case 3:
                return moduloRecebimento;
            case 5:
                return moduloAuditoria;
            case 6:
                return moduloColeta;
            case 7:
                return moduloPesquisaPreco;
            case 8:
                return moduloSeparacao;
            default:
                return moduloSeparacaoDav;
        }
    }

    private List<Modulo> modulos() {
        return Arrays.asList(moduloPreContagem, moduloBalanco, moduloRecebimento, moduloAuditoria,
                moduloColeta, moduloPesquisaPreco, moduloSeparacao, moduloSeparacaoDav);
    }

    /**
     * Shows the drawer group of the module open (grupo) and hides the others; 0 hides them all.
     */
    private void mostrarGrupo(int grupo) {
        for (int id : new int[]{R.id.pre_contagem, R.id.balanco, R.id.recebimento, R.id.auditoria, R.id.coleta,
                R.id.pesquisa_preco, R.id.separacao, R.id.separacao_dav}) {
            menu.setGroupVisible(id, id == grupo);
        }
    }

    /**
     * Drawer items that need the module's current work (a collection, a research) to be chosen.
     */
    private void habilitarItens(boolean habilitar, int... itens) {
        for (int id : itens) {
            menu.findItem(id).setEnabled(habilitar);
        }
    }

    /**
     * A drawer item of a module's group (itens): it opens the screen of its code (codigos, in the
     * same order), or, being the last one, the sending of the module's routine.
     */
    private boolean abrirItem(int id, int[] itens, int[] codigos, int rotina, Navegacao navegacao) {
        for (int i = 0; i < codigos.length; i++) {
            if (itens[i] == id) {
                navegacao.mudar(codigos[i]);
                return true;
            }
        }
        if (itens[itens.length - 1] != id) {
            return false;
        }
        option = rotina;
        mudarFragmentComunicacao();
        return true;
    }

    private interface Navegacao {
        void mudar(int opcao);
    }

    // ---------------------------------------------------------------- Pré-contagem (menu 1)

    /**
     * The pre-count: its counts belong to the store, and are linked to a balanço to be sent. The
     * balanço lists come through the Balanço section's handlers.
     */
    private final Modulo moduloPreContagem = new Modulo() {
        @Override
        public void abrir() {
            lojas = null;
            balancos = null;
            setBalancoSelecionado(null);
            if (ultimaLeituraPreContagem == null) {
                ultimaLeituraPreContagem = new UltimaLeitura();
                ultimaLeituraAlterarPreContagem = new UltimaLeitura();
            }
            // Once a balanço is linked, the pre-count screen opens.
            item = menu.findItem(R.id.nav_pre_contagem_contagem);
            menu.setGroupVisible(R.id.pre_contagem, false);
            swipeView.setOnRefreshListener(() -> chamarTela("atualizaListaBalanco"));
            fab_novo_coleta_dado.setOnClickListener(v -> novoBalancoPreContagem());
            mudarFragmentPrecContagem(1);
        }

        @Override
        public boolean item(int id) {
            if (id == R.id.nav_pre_contagem_balancos) {
                mudarFragmentPrecContagem(1);
            } else if (id == R.id.nav_pre_contagem_contagem) {
                mudarFragmentPrecContagem(0);
            } else if (id == R.id.nav_pre_contagem_alterar) {
                trocarFragment(new AlterarPreContagemFragment());
            } else if (id == R.id.nav_pre_contagem_historico) {
                historicoBalancos = null;
                trocarFragment(new HistoricoPreContagemFragment());
            } else if (id == R.id.nav_pre_contagem_zerar) {
                trocarFragment(new ZerarPreContagemFragment());
            } else if (id == R.id.nav_pre_contagem_enviar) {
                option = 1;
                mudarFragmentComunicacao();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (!(fragment instanceof LojaBalancoPreContagemFragment)) {
                return false;
            }
            if (opcao == 5) {
                // The store's products are on the device: its balanços are read next.
                balancos = null;
                menu.setGroupVisible(R.id.pre_contagem, true);
                fragment.onResume();
            } else if (opcao == 6 && existes) {
                new TaskGetListDAO(handlerTaskGetListDAO, 1, loja.getCod()).execute(MainActivity.this);
            } else if (opcao == 6) {
                balancos = new ArrayList<>();
                balancosLidos();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void historicoLimpo() {
            historicoBalancos = null;
            fragment.onResume();
        }
    };

    /**
     * The link screen's "new" button (with "criar balanço na pré-contagem" set): the pre-count is
     * linked, as a balanço of the list is, to one the server creates when it is sent (code 0).
     */
    private void novoBalancoPreContagem() {
        chamarTela("vincular", new Balanco(loja.getCod(), 0, getString(R.string.main_balanco_pre_contagem_novo), new ArrayList<>()));
    }

    /**
     * 0 opens the pre-count screen; 1 the choice of the balanço to link; 2 sends the pre-count
     * again (from the history) to the balanço linked, choosing one first when none is.
     */
    public void mudarFragmentPrecContagem(int opcao) {
        drawerUNLOCKED();
        // What the history gives to send again belongs to no balanço yet: one is chosen for it.
        if (fragment instanceof HistoricoPreContagemFragment) {
            setBalancoSelecionado(null);
        }
        if (opcao == 0) {
            fab_novo_coleta_dado.setVisibility(View.GONE);
            navigationView.setCheckedItem(R.id.nav_pre_contagem_contagem);
            trocarFragment(new PreContagemFragment());
        } else if (opcao == 2 && getBalancoSelecionado() != null) {
            option = 1;
            mudarFragmentComunicacao();
        } else {
            isReenviaPreContagem = opcao == 2;
            // A balanço closed on the server leaves the list on the device out of date.
            if (isBalancoFechado) {
                balancos = null;
            }
            trocarFragment(new LojaBalancoPreContagemFragment());
        }
    }

    // ---------------------------------------------------------------- Balanço (menu 2)

    /**
     * The balanço screens' part in the shared handlers: the store's balanços (list 1, or from the
     * server through handlerListarBalanco and insert 5, for the pre-count screens too), a
     * balanço's PLUs (list 2, or from the server through handlerListarItensBalanco and insert 6),
     * its products (list 10) and the sent counts (list 13, and 11 of the pre-counts).
     */
    private final Modulo moduloBalanco = new Modulo() {
        @Override
        public void abrir() {
            image_view_reenviar_contagem.setOnClickListener(v -> reenviarContagem());
            mudarFragmentBalanco(2);
        }

        @Override
        public boolean item(int id) {
            if (id == R.id.nav_balanco_balancos) {
                mudarFragmentBalanco(2);
            } else if (id == R.id.nav_balanco_contagem) {
                mudarFragmentBalanco(1);
            } else if (id == R.id.nav_balanco_alterar_contagem) {
                trocarFragment(new AlterarContagemFragment());
            } else if (id == R.id.nav_balanco_historico) {
                historicoBalancos = null;
                trocarFragment(new HistoricoContagemFragment());
            } else if (id == R.id.nav_balanco_zerar_contagem) {
                trocarFragment(new ZerarContagemFragment());
            } else if (id == R.id.nav_balanco_enviar_contagem) {
                option = 2;
                mudarFragmentComunicacao();
            } else {
                return false;
            }
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean lista(Object object, int opcao) {
            boolean telaBalanco = fragment instanceof LojaBalancoFragment || fragment instanceof ZerarContagemFragment;
            if (opcao == 1) {
                balancos = (List<Balanco>) object;
                return balancosLidos();
            } else if (opcao == 2 && telaBalanco) {
                if (((List<Integer>) object).isEmpty()) {
                    isTaskOn = false;
                    desabilitaLoading(fragment instanceof ZerarContagemFragment);
                    inicializarDialogMensagem(getString(R.string.main_balanco_sem_itens), R.layout.dialog_default_alert_warning);
                } else {
                    new TaskGetListDAO(handlerTaskGetListDAO, 10, getBalancoSelecionado()).execute(MainActivity.this);
                }
            } else if (opcao == 10 && telaBalanco) {
                produtosSemBarra = (List<Produto>) object;
                produtosSemBarraAlterar = new ArrayList<>(produtosSemBarra);
                isTaskOn = false;
                mudarFragmentBalanco(1);
            } else if ((opcao == 13 && fragment instanceof HistoricoContagemFragment)
                    || (opcao == 11 && fragment instanceof HistoricoPreContagemFragment)) {
                historicoBalancos = (List<Balanco>) object;
                fragment.onResume();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (opcao == 5 && fragment instanceof LojaBalancoFragment) {
                if (isIpIncorreto) {
                    new TaskGetListDAO(handlerTaskGetListDAO, 1, loja.getCod()).execute(MainActivity.this);
                } else {
                    new TaskRest(TaskRest.RequestMethod.GET, handlerListarBalanco, MainActivity.this, PrefsUtil.getToken(MainActivity.this))
                            .execute(PrefsUtil.getEndereco(MainActivity.this) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s",
                                    loja.getCod(), androidInformation.getMacAddress(), androidInformation.getSerial()));
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean insercao(int opcao) {
            if (opcao == 5) {
                return balancosLidos();
            } else if (opcao == 6 && fragment instanceof LojaBalancoFragment) {
                new TaskGetListDAO(handlerTaskGetListDAO, 10, getBalancoSelecionado()).execute(MainActivity.this);
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * 1 opens the counting screen of the balanço chosen, with the module's drawer items; 2 opens
     * the choice of store and balanço with everything read again (on opening the module, and once
     * the balanço was closed on the server).
     */
    public void mudarFragmentBalanco(int opcao) {
        drawerUNLOCKED();
        if (opcao == 1) {
            if (ultimaLeituraContagem == null) {
                ultimaLeituraContagem = new UltimaLeitura();
                ultimaLeituraAlterarContagem = new UltimaLeitura();
            }
            menu.setGroupVisible(R.id.balanco, true);
            navigationView.setCheckedItem(R.id.nav_balanco_contagem);
            trocarFragment(new ContagemFragment());
        } else {
            lojas = null;
            balancos = null;
            setBalancoSelecionado(null);
            menu.setGroupVisible(R.id.balanco, false);
            swipeView.setOnRefreshListener(() -> chamarTela("atualizaListaBalanco"));
            trocarFragment(new LojaBalancoFragment());
        }
    }

    /**
     * Shows the store's balanços just read on the screen that asked for them (the balanço's or the
     * pre-count's choice of balanço).
     */
    private boolean balancosLidos() {
        if (fragment instanceof LojaBalancoFragment) {
            fragment.onResume();
        } else if (fragment instanceof LojaBalancoPreContagemFragment) {
            ((LojaBalancoPreContagemFragment) fragment).vincularBalanco();
        } else {
            return false;
        }
        return true;
    }

    /**
     * The store's balanços from the server (so none of them is closed), saved on the device
     * (insert 5) for the screen to show.
     */
    public HandlerTask handlerListarBalanco = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            balancos = new JsonParser<>(Balanco.class).toList(valueRead, Balanco[].class);
            isBalancoFechado = false;
            new TaskInsertDAO(handlerTaskInsertDAO, 5, loja, balancos).execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerListarBalanco");
        }
    };

    /**
     * The PLUs of the balanço chosen, saved on the device (insert 6) unless it holds them already;
     * none means the balanço was closed on the server.
     */
    public HandlerTask handlerListarItensBalanco = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            List<Integer> plus = new JsonParser<>(Integer.class).toList(valueRead, Integer[].class);
            if (!plus.isEmpty()) {
                getBalancoSelecionado().setPLUList(plus);
                new TaskInsertDAO(handlerTaskInsertDAO, 6, loja, getBalancoSelecionado(), plus).execute(MainActivity.this);
            } else if (fragment instanceof LojaBalancoFragment) {
                desabilitaLoading(false);
                ((LojaBalancoFragment) fragment).inicializarDialogDefault(getString(R.string.main_balanco_fechado, getBalancoSelecionado().getDescricao()));
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerListarItensBalanco");
        }
    };

    /**
     * Sends again the count of the history entry on show (contagemProduto), when the settings
     * allow resending. Like a normal send, it replaces the server's count or adds to it as the
     * send setting says.
     */
    private void reenviarContagem() {
        habilitaLoading(getString(R.string.message_contagem_enviando));
        contagemProduto.setSubstituir(Boolean.parseBoolean(PrefsUtil.getEnvioPreContagem(this)) ? 'S' : 'N');
        new TaskRest(TaskRest.RequestMethod.POST, handlerReenviarContagem, this, PrefsUtil.getToken(this))
                .execute(PrefsUtil.getEndereco(this) + String.format("/api/Contagem/Contagem?macaddress=%s&serial=%s",
                        androidInformation.getMacAddress(), androidInformation.getSerial()),
                        new JsonParser<>(ContagemProduto.class).fromObject(contagemProduto));
    }

    private final HandlerTask handlerReenviarContagem = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            desabilitaLoading(false);
            inicializarDialogMensagem(getString(R.string.sucesso_contagem), R.layout.dialog_default_alert_sucess);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerReenviarContagem");
        }
    };

    // ---------------------------------------------------------------- Recebimento (menu 3)

    private final Modulo moduloRecebimento = new Modulo() {
        @Override
        public void abrir() {
            menu.setGroupVisible(R.id.recebimento, true);
            mostrarItensRecebimento(false);
            mudarFragmentRecebimentoMercadoria(1);
        }

        @Override
        public boolean item(int id) {
            if (id == R.id.nav_recebimento_pedidos) {
                mudarFragmentRecebimentoMercadoria(1);
            } else if (id == R.id.nav_recebimento_contagem) {
                abrirContagemRecebimento(new ContagemRecebimentoMercadoriaFragment(), 2);
            } else if (id == R.id.nav_recebimento_alterar) {
                abrirContagemRecebimento(new AlterarContagemRecebimentoMercadoriaFragment(), 3);
            } else if (id == R.id.nav_recebimento_zerar) {
                trocarFragment(new ZerarRecebimentoMercadoriaFragment());
            } else if (id == R.id.nav_recebimento_enviar) {
                option = 3;
                mudarFragmentComunicacao();
            } else if (id == R.id.btn_historico_recebimento) {
                historicoPedidosRecebidoSelecionado = null;
                mudarFragmentRecebimentoMercadoria(2);
            } else {
                return false;
            }
            return true;
        }

        /**
         * 3 the store's orders (from the device), 24 the receiving already started among them,
         * 4 the items of the selected orders, 12 the sent receivings, 23 the items of one of them.
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean lista(Object object, int opcao) {
            if (fragment instanceof LojaRecebimentoMercadoriaFragment && opcao == 3) {
                pedidos = (List<Pedido>) object;
                pedidosAgurpados = agruparPedidos(pedidos);
                new TaskGetListDAO(handlerTaskGetListDAO, 24, loja.getCod()).execute(MainActivity.this);
            } else if (fragment instanceof LojaRecebimentoMercadoriaFragment && opcao == 24) {
                isRecebimentoIniciado = object != null;
                pedidosSelecionado = isRecebimentoIniciado ? (PedidoSelecionado) object : new PedidoSelecionado(loja.getCod());
                posicoesPedidosRecebimento = new ArrayList<>();
                fragment.onResume();
            } else if ((fragment instanceof LojaRecebimentoMercadoriaFragment || fragment instanceof ZerarRecebimentoMercadoriaFragment) && opcao == 4) {
                itemPedidos = (List<ItemPedido>) object;
                itemPedidosPesados = null;
                itemPedidosPesadosAlterar = null;
                if (ultimaLeituraRecebimentoMercadoriaContagem == null) {
                    ultimaLeituraRecebimentoMercadoriaContagem = new UltimaLeitura();
                }
                if (ultimaLeituraRecebimentoMercadoriaAlterarContagem == null) {
                    ultimaLeituraRecebimentoMercadoriaAlterarContagem = new UltimaLeitura();
                }
                mostrarItensRecebimento(true);
                abrirContagemRecebimento(new ContagemRecebimentoMercadoriaFragment(), 2);
            } else if (fragment instanceof HistoricoRecebimentoMercaddoriaFragment && (opcao == 12 || opcao == 23)) {
                if (opcao == 12) {
                    historicoPedidosRecebidos = (List<HistoricoPedido>) object;
                }
                fragment.onResume();
            } else {
                return false;
            }
            return true;
        }

        /**
         * The store's products are on the device: its orders are loaded.
         */
        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (fragment instanceof LojaRecebimentoMercadoriaFragment && opcao == 5) {
                ((LojaRecebimentoMercadoriaFragment) fragment).AtualizarPedidos();
                return true;
            }
            return false;
        }

        /**
         * 7 the order headers from the server were saved, 21 the receiving of the selected
         * orders was started.
         */
        @Override
        public boolean insercao(int opcao) {
            if (fragment instanceof LojaRecebimentoMercadoriaFragment && opcao == 7) {
                new TaskGetListDAO(handlerTaskGetListDAO, 3, loja.getCod()).execute(MainActivity.this);
            } else if (fragment instanceof LojaRecebimentoMercadoriaFragment && opcao == 21) {
                isRecebimentoIniciado = true;
                new TaskGetListDAO(handlerTaskGetListDAO, 4, loja.getCod(), pedidosSelecionado.getNumerosPedidos()).execute(MainActivity.this);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void historicoLimpo() {
            historicoPedidosRecebidos = null;
            historicoPedidosRecebidoSelecionado = null;
            chamarTela("onResume");
        }
    };

    /**
     * 1 the store's orders, read again; 2 the sent receivings (the one just sent, when
     * historicoPedidosRecebidoSelecionado holds it); 3 the orders on show again after their
     * receiving was undone or reopened.
     */
    public void mudarFragmentRecebimentoMercadoria(int opcao) {
        float_produto_sem_barra.setVisibility(View.GONE);
        drawerUNLOCKED();
        switch (opcao) {
            case 1:
                lojas = null;
                trocarFragment(new LojaRecebimentoMercadoriaFragment());
                break;
            case 2:
                mostrarItensRecebimento(false);
                historicoPedidosRecebidos = null;
                trocarFragment(new HistoricoRecebimentoMercaddoriaFragment());
                break;
            case 3:
                mostrarItensRecebimento(false);
                isRecebimentoIniciado = false;
                fragment.onResume();
                break;
        }
    }

    /**
     * Opens a counting screen of the receiving (2 receive, 3 change, the "Tela" it hands
     * MultiDataActivity); its floating button lists the items without a barcode.
     */
    private void abrirContagemRecebimento(Fragment tela, int codigo) {
        ultimoFragmentOnRecebimentoMercadoria = codigo;
        drawerUNLOCKED();
        trocarFragment(tela);
    }

    private void mostrarItensPesados(List<ItemPedido> itens) {
        AlertDialog[] dialogo = new AlertDialog[1];
        dialogo[0] = dialogoLista(R.string.main_produto_sem_barra, new RVAdapterRecebimentoPesado(itens, this, itemPedido -> {
            dialogo[0].dismiss();
            chamarTela("populaItemPedidoPesado", itemPedido);
        }));
    }

    /**
     * The drawer items of a started receiving are shown, and the history is closed, while it lasts.
     */
    private void mostrarItensRecebimento(boolean iniciado) {
        for (int id : new int[]{R.id.nav_recebimento_contagem, R.id.nav_recebimento_alterar, R.id.nav_recebimento_zerar, R.id.nav_recebimento_enviar}) {
            menu.findItem(id).setVisible(iniciado);
        }
        menu.findItem(R.id.btn_historico_recebimento).setEnabled(!iniciado);
    }

    /**
     * Orders with the same numeroAgrupador are received together: one group each.
     */
    private List<PedidoSelecionado> agruparPedidos(List<Pedido> lista) {
        Map<Integer, PedidoSelecionado> grupos = new LinkedHashMap<>();
        for (Pedido pedido : lista) {
            if (pedido.getNumeroAgrupador() > 0) {
                PedidoSelecionado grupo = grupos.get(pedido.getNumeroAgrupador());
                if (grupo == null) {
                    grupo = new PedidoSelecionado(loja.getCod());
                    grupos.put(pedido.getNumeroAgrupador(), grupo);
                }
                grupo.addPedidoSelecionado(pedido.getNumero(), pedido.getSequenciaNumero(), pedido);
            }
        }
        return new ArrayList<>(grupos.values());
    }

    /**
     * The store's orders from the server: their headers replace the ones on the device (the
     * items came with the data download), and are read back from there.
     */
    public HandlerTask handlerListarPedidoConferido = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 7, loja, new JsonParser<>(Pedido.class).toList(valueRead, Pedido[].class))
                    .execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerListarPedidoConferido");
        }
    };

    // ---------------------------------------------------------------- Auditoria de gôndola (menu 5)

    private final Modulo moduloAuditoria = new Modulo() {
        @Override
        public void abrir() {
            precoEmbalagems = new ArrayList<>();
            float_auditoria_produto_all.setOnClickListener(v -> mostrarTodosProdutos());
            float_preco_especiais.setOnClickListener(v -> {
                float_menu_auditoria.close(true);
                dialogoLista(R.string.main_precos_especiais, new RVAdapterPrecoEmbalagem(precoEmbalagems, MainActivity.this));
            });
            float_mais_informacoes.setOnClickListener(v -> {
                float_menu_auditoria.close(true);
                mostrarDadosGerais((ProdutoGondola) produtoSelecionando);
            });
            drawerUNLOCKED();
            trocarFragment(new AuditoriaGondolaFragment());
        }

        /**
         * The audit screen (kept on its store when it comes back from the changed prices), the
         * store change and the changed prices.
         */
        @Override
        public boolean item(int id) {
            if (id == R.id.auditoria_gondula && fragment instanceof AuditoriaGondolaFragment) {
                ((AuditoriaGondolaFragment) fragment).voltar();
            } else if (id == R.id.auditoria_gondula) {
                AuditoriaGondolaFragment tela = new AuditoriaGondolaFragment();
                tela.postion = 1;
                trocarFragment(tela);
            } else if (id == R.id.auditoria_trocar_loja && fragment instanceof AuditoriaGondolaFragment) {
                ((AuditoriaGondolaFragment) fragment).trocarLoja();
            } else if (id == R.id.auditoria_trocar_loja) {
                trocarFragment(new AuditoriaGondolaFragment());
            } else if (id == R.id.auditoria_preco_alterado && fragment instanceof PrecoAlteradoFragment) {
                ((PrecoAlteradoFragment) fragment).voltar();
            } else if (id == R.id.auditoria_preco_alterado) {
                fecharAuditoria(true);
                trocarFragment(new PrecoAlteradoFragment());
            } else {
                return false;
            }
            return true;
        }

        /**
         * With the store's products on the device and "audit all products" set, they are read for
         * the list of the floating button; then the audit screen shows (the lookup is online).
         * Without them the list is empty, and the user is told.
         */
        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (opcao != 5 || !(fragment instanceof AuditoriaGondolaFragment)) {
                return false;
            }
            if (existes && Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(MainActivity.this))) {
                new TaskGetListDAO(handlerTaskGetListDAO, 14, loja.getCod()).execute(MainActivity.this);
            } else {
                ((AuditoriaGondolaFragment) fragment).voltar();
            }
            if (!existes) {
                produtosAuditoria = new ArrayList<>();
                inicializarDialogMensagem(getString(R.string.message_sem_db_produtos), R.layout.dialog_default_alert_warning);
            }
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean lista(Object object, int opcao) {
            if (opcao != 14 || !(fragment instanceof AuditoriaGondolaFragment)) {
                return false;
            }
            produtosAuditoria = (List<Produto>) object;
            ((AuditoriaGondolaFragment) fragment).voltar();
            float_auditoria_produto_all.setVisibility(View.VISIBLE);
            return true;
        }
    };

    /**
     * The store's products, for the audit screen's list of all products.
     */
    private List<Produto> produtosAuditoria;

    /**
     * Leaving the audit: its floating buttons go away, and its drawer items unless the changed
     * prices (part of the module) come next.
     */
    private void fecharAuditoria(boolean manterItens) {
        menu.setGroupVisible(R.id.auditoria, manterItens);
        float_menu_auditoria.setVisibility(View.GONE);
        float_auditoria_produto_all.setVisibility(View.GONE);
    }

    private AlertDialog dialogoLista(int titulo, RecyclerView.Adapter<?> adapter) {
        RecyclerView lista = new RecyclerView(this);
        lista.setLayoutManager(new LinearLayoutManager(this));
        lista.setAdapter(adapter);
        return new AlertDialog.Builder(this).setTitle(titulo).setView(lista).show();
    }

    /**
     * The store's products; the one picked is looked up on the audit screen.
     */
    private void mostrarTodosProdutos() {
        if (fragment instanceof AuditoriaGondolaFragment) {
            AuditoriaGondolaFragment tela = (AuditoriaGondolaFragment) fragment;
            AlertDialog[] dialogo = new AlertDialog[1];
            dialogo[0] = dialogoLista(R.string.main_todos_produtos, new RVAdapterProdutoSemBarra(produtosAuditoria, this, produto -> {
                dialogo[0].dismiss();
                tela.produtoSemBarraOnClickListener(produto);
            }));
        }
    }

    /**
     * The general data of the product on the audit screen: where it belongs, its supplier, stock
     * and last entry.
     */
    private void mostrarDadosGerais(ProdutoGondola produto) {
        String ultimaEntrada = produto.getUltimaEntrada() == null ? ""
                : new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(produto.getUltimaEntrada());
        new AlertDialog.Builder(this).setTitle(R.string.main_mais_informacoes)
                .setMessage(getString(R.string.main_auditoria_dados_gerais, produto.getDepartamento(), produto.getSecao(),
                        produto.getNomeFornecedor(), String.valueOf(produto.getEstoque()), String.valueOf(produto.getEstoqueMinimo()),
                        String.valueOf(produto.getEstoqueMedio()), ultimaEntrada))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The product looked up on the audit screen (null when the server has no product with that
     * code).
     */
    public HandlerTask handlerConsultaProduto = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (fragment instanceof AuditoriaGondolaFragment) {
                ((AuditoriaGondolaFragment) fragment).mostraProdutoPesquisado(new JsonParser<>(ProdutoGondola.class).toObject(valueRead));
            }
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerConsultaProduto");
        }
    };

    /**
     * The products whose price changed, shown as the list of the changed prices screen.
     */
    public HandlerTask handlerBuscarProdutoAlterado = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            produtoAlterado = new JsonParser<>(ProdutoAlterado.class).toObject(valueRead);
            desabilitaLoading(true);
            if (fragment instanceof PrecoAlteradoFragment) {
                ((PrecoAlteradoFragment) fragment).postion = 1;
                fragment.onResume();
            }
        }

        @Override
        public void onError(Exception erro) {
            falhaPrecoAlterado(erro, "handlerBuscarProdutoAlterado");
        }
    };

    /**
     * The labels of a product swiped on the changed prices screen were sent to its printer.
     */
    public HandlerTask handlerEnviarAuditoriaGondola = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            habilitaLoading(getString(R.string.message_enviando_auditoria_gondola));
        }

        @Override
        public void onSuccess(String valueRead) {
            desabilitaLoading(true);
            Toast.makeText(MainActivity.this, getString(R.string.sucesso_auditoria_gondola), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(Exception erro) {
            falhaPrecoAlterado(erro, "handlerEnviarAuditoriaGondola");
        }
    };

    private void falhaPrecoAlterado(Exception erro, String metodo) {
        if (fragment instanceof PrecoAlteradoFragment) {
            ((PrecoAlteradoFragment) fragment).inicializarDialogDefault1(mensagemErro(erro, metodo));
        } else {
            falha(erro, metodo);
        }
    }

    // ---------------------------------------------------------------- Coleta de dados (menu 6)

    /**
     * The store's collections (LojaColetaDadoFragment) come from the device: 6 the not-sent ones,
     * then 15 the sent ones; 16 the products of the sent one chosen, shown in its history. The
     * store's products checked (verification 5), its collections are loaded; a collection chosen
     * (coletaDado) whose destination is another store opens once that store's are checked.
     */
    private final Modulo moduloColeta = new Modulo() {
        @Override
        public void abrir() {
            coletaDados = null;
            coletaEnviados = null;
            coletaDado = null;
            mostrarGrupo(R.id.coleta);
            habilitarItens(false, ITENS_COLETA);
            fab_novo_coleta_dado.setOnClickListener(v -> inicializarDialogNovaColeta());
            LojaColetaDadoFragment lojaColetaDadoFragment = new LojaColetaDadoFragment();
            lojaColetaDadoFragment.isTrocaColeta = true;
            trocarFragment(lojaColetaDadoFragment);
        }

        @Override
        public boolean item(int id) {
            return abrirItem(id, ITENS_COLETA, new int[]{5, 0, 1, 2}, 6, MainActivity.this::mudarFragmentColetaDado);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean lista(Object object, int opcao) {
            if (!(fragment instanceof LojaColetaDadoFragment)) {
                return false;
            }
            if (opcao == 6) {
                coletaDados = (List<ColetaDado>) object;
                new TaskGetListDAO(handlerTaskGetListDAO, 15, loja.getCod()).execute(MainActivity.this);
            } else if (opcao == 15) {
                coletaEnviados = (List<Coleta>) object;
                chamarTela("atualizaListaColetaDado");
            } else if (opcao == 16) {
                coleta.setContagens((List<ProdutoContagem>) object);
                historicoSelecionado = true;
                trocarFragment(new HistoricoColetaDadoFragment());
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (opcao != 5 || !(fragment instanceof LojaColetaDadoFragment)) {
                return false;
            }
            if (coletaDado == null) {
                new TaskGetListDAO(handlerTaskGetListDAO, 6, loja.getCod()).execute(MainActivity.this);
            } else {
                mudarFragmentColetaDado(0);
            }
            return true;
        }

        @Override
        public void historicoLimpo() {
            new TaskGetListDAO(handlerTaskGetListDAO, 15, loja.getCod()).execute(MainActivity.this);
        }
    };

    private static final int[] ITENS_COLETA = {R.id.nav_coleta_lista, R.id.nav_coleta_coletar, R.id.nav_coleta_alterar,
            R.id.nav_coleta_zerar, R.id.nav_coleta_enviar};

    /**
     * 0 collects into coletaDado, 1 changes what was collected, 2 clears it; 3 (after a send) and 4
     * (back from a history) show the store's collections again on the sent tab, 5 (the drawer) on
     * the not-sent tab.
     */
    public void mudarFragmentColetaDado(int opcao) {
        drawerUNLOCKED();
        habilitarItens(opcao < 3, ITENS_COLETA);
        switch (opcao) {
            case 0:
                if (ultimaLeituraColetaDado == null) {
                    ultimaLeituraColetaDado = new UltimaLeitura();
                }
                trocarFragment(new ColetaDadoFragment());
                break;
            case 1:
                if (ultimaLeituraAlterarColetaDado == null) {
                    ultimaLeituraAlterarColetaDado = new UltimaLeitura();
                }
                trocarFragment(new AlterarColetaDadoFragment());
                break;
            case 2:
                trocarFragment(new ZerarColetaDadoFragment());
                break;
            default:
                coletaDado = null;
                float_produto_sem_barra.setVisibility(View.GONE);
                LojaColetaDadoFragment lojaColetaDadoFragment = new LojaColetaDadoFragment();
                lojaColetaDadoFragment.postion = 1;
                lojaColetaDadoFragment.isTrocaColeta = opcao == 5;
                trocarFragment(lojaColetaDadoFragment);
                habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(handlerTaskGetListDAO, 6, loja.getCod()).execute(this);
                break;
        }
    }

    /**
     * A new collection of the store, named by the user (a name not used by another of its
     * collections), for the destination store chosen.
     */
    private void inicializarDialogNovaColeta() {
        View view = inicializarDialogNovo(R.string.main_coleta_nova, (dialogo, nome) -> {
            for (ColetaDado existente : coletaDados) {
                if (existente.getNomeColetaDado().equalsIgnoreCase(nome)) {
                    inicializarDialogMensagem(getString(R.string.main_coleta_nome_existente), R.layout.dialog_default_alert_warning);
                    return false;
                }
            }
            Loja destino = (Loja) ((Spinner) dialogo.findViewById(R.id.spinner_lojas)).getSelectedItem();
            new ColetaDadoDAO(this).inseriColetaDado(new ColetaDado(loja.getCod(), destino.getCod(), new Date(), nome));
            new TaskGetListDAO(handlerTaskGetListDAO, 6, loja.getCod()).execute(this);
            return true;
        });
        view.findViewById(R.id.layout_loja_destino).setVisibility(View.VISIBLE);
        Spinner spinner_lojas = view.findViewById(R.id.spinner_lojas);
        List<Loja> destinos = new LojaDAO(this).listarLoja();
        spinner_lojas.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, destinos));
        spinner_lojas.setSelection(destinos.indexOf(loja));
    }

    /**
     * Names what the floating "new" button creates (dialog_default_coleta_dado): a name typed goes
     * to salvar, which keeps the dialog open by returning false; once saved, the list reloads.
     */
    private View inicializarDialogNovo(int titulo, Salvar salvar) {
        return inicializarDialogNovo(titulo, R.string.main_coleta_nome, R.string.salvar, salvar);
    }

    private View inicializarDialogNovo(int titulo, int mensagem, int botao, Salvar salvar) {
        View view = getLayoutInflater().inflate(R.layout.dialog_default_coleta_dado, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(view).show();
        ((TextView) view.findViewById(R.id.text_titulo)).setText(getString(titulo));
        ((TextView) view.findViewById(R.id.text_message_default_question)).setText(getString(mensagem));
        EditText edit_default_answer = view.findViewById(R.id.edit_default_answer);
        Button btn_sim = view.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(botao));
        btn_sim.setOnClickListener(v -> {
            String nome = edit_default_answer.getText().toString().trim();
            if (!nome.isEmpty() && salvar.salvar(view, nome)) {
                dialog.dismiss();
                fab_novo_coleta_dado.setVisibility(View.GONE);
                habilitaLoading(getString(R.string.message_aguarde));
            }
        });
        view.findViewById(R.id.btn_nao).setOnClickListener(v -> dialog.dismiss());
        return view;
    }

    private interface Salvar {
        boolean salvar(View dialogo, String nome);
    }

    /**
     * A product picked from the list of products without barcode while collecting: kept in
     * produtosSemBarra (once, by PLU), which the change screen offers again.
     */
    public void updateListaHistoricoColeta(Produto produto) {
        if (produtosSemBarra == null) {
            produtosSemBarra = new ArrayList<>();
        }
        if (!produtosSemBarra.contains(produto)) {
            produtosSemBarra.add(produto);
            Collections.sort(produtosSemBarra, (produto1, produto2) -> Integer.compare(produto1.getCodigoPlu(), produto2.getCodigoPlu()));
        }
    }

    /**
     * A sent collection is sent to the server again, with the products of its history, and its
     * file (CSV) is generated and handed on.
     */
    public void reEnviarColateDado(Coleta coletaEnviada) {
        coletaEnviada.setContagens(new HistoricoColetaDAO(this).listarProdutosHistorico(coletaEnviada));
        coleta = coletaEnviada;
        habilitaLoading(getString(R.string.message_coleta_dado_enviando));
        new TaskRest(TaskRest.RequestMethod.POST, handlerReenviarColeta, this, PrefsUtil.getToken(this))
                .execute(PrefsUtil.getEndereco(this) + String.format("/api/Coleta/Coleta?macaddress=%s&serial=%s",
                        androidInformation.getMacAddress(), androidInformation.getSerial()),
                        new JsonParser<>(Coleta.class).fromObject(coletaEnviada));
    }

    private final HandlerTask handlerReenviarColeta = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            desabilitaLoading(false);
            inicializarDialogMensagem(getString(R.string.sucesso_coleta_dado), R.layout.dialog_default_alert_sucess);
            StringBuilder csv = new StringBuilder(getString(R.string.main_coleta_arquivo_cabecalho));
            for (ProdutoContagem produtoContagem : coleta.getContagens()) {
                csv.append('\n').append(produtoContagem.getCodigoPlu()).append(';').append(produtoContagem.getDescricao())
                        .append(';').append(produtoContagem.getQuantidade());
            }
            compartilharCSV("coleta_" + coleta.getIdColetaDado() + ".csv", csv);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerReenviarColeta");
        }
    };

    // ---------------------------------------------------------------- Pesquisa de preço (menu 7)

    /**
     * The store's competitors (LojaConcorrenteFragment) come from the server once its products are
     * checked (verification 5), saved (insertion 4) and read back (list 5); a competitor chosen
     * (verification 9), its researches: 8 the not-sent ones, then 17 the sent ones; 18 the
     * products of the sent one chosen, shown in its history. List 7 holds the products of the
     * server's research that pesquisaPreco follows.
     */
    private final Modulo moduloPesquisaPreco = new Modulo() {
        @Override
        public void abrir() {
            lojas = null;
            concorrentes = null;
            concorrenteSelecionado = null;
            pesquisaPreco = null;
            selectedItemPosition = -1;
            mostrarGrupo(R.id.pesquisa_preco);
            habilitarItens(false, ITENS_PESQUISA);
            fab_novo_coleta_dado.setOnClickListener(v -> inicializarDialogNovaPesquisa());
            swipeView.setOnRefreshListener(() -> chamarTela("atualizaListaConcorrente"));
            layout_exportar_csv.setOnClickListener(v -> exportarCSV());
            trocarFragment(new LojaConcorrenteFragment());
        }

        @Override
        public boolean item(int id) {
            return abrirItem(id, ITENS_PESQUISA, new int[]{5, -1, 0, 1, 2}, 7, MainActivity.this::mudarFragmentPesquisaPreco);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean lista(Object object, int opcao) {
            if (opcao == 7 && option == 7) {
                produtoPesquisas = (List<ProdutoPesquisa>) object;
                isListaPesquisapreco = !produtoPesquisas.isEmpty();
                if (isListaPesquisapreco) {
                    ListaPesquisaPercoFragment listaPesquisaPercoFragment = new ListaPesquisaPercoFragment();
                    listaPesquisaPercoFragment.isListaZerada = pesquisaZerada;
                    trocarFragment(listaPesquisaPercoFragment);
                } else {
                    mudarFragmentPesquisaPreco(0);
                }
                return true;
            }
            if (!(fragment instanceof LojaConcorrenteFragment)) {
                return false;
            }
            if (opcao == 5) {
                concorrentes = (List<Concorrente>) object;
                chamarTela("onResume");
            } else if (opcao == 8) {
                pesquisaPrecos = (List<PesquisaPreco>) object;
                new TaskGetListDAO(handlerTaskGetListDAO, 17, loja.getCod(), concorrenteSelecionado).execute(MainActivity.this);
            } else if (opcao == 17) {
                pesquisaPrecosEnviados = (List<ProdutoConcorrente>) object;
                chamarTela("atualizaListaPesquisaPreco");
            } else if (opcao == 18) {
                concorrente.setPesquisas((List<ProdutoPesquisa>) object);
                historicoSelecionado = true;
                trocarFragment(new HistoricoPesquisaPrecoFragment());
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (!(fragment instanceof LojaConcorrenteFragment)) {
                return false;
            }
            if (opcao == 5) {
                chamarTela("atualizaListaConcorrente");
            } else if (opcao == 9) {
                new TaskGetListDAO(handlerTaskGetListDAO, 8, loja.getCod(), concorrenteSelecionado).execute(MainActivity.this);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean insercao(int opcao) {
            if (opcao != 4 || !(fragment instanceof LojaConcorrenteFragment)) {
                return false;
            }
            new TaskGetListDAO(handlerTaskGetListDAO, 5, loja.getCod()).execute(MainActivity.this);
            return true;
        }

        @Override
        public void historicoLimpo() {
            new TaskGetListDAO(handlerTaskGetListDAO, 17, loja.getCod(), concorrenteSelecionado).execute(MainActivity.this);
        }
    };

    private static final int[] ITENS_PESQUISA = {R.id.nav_pesquisa_lista, R.id.nav_pesquisa_produtos, R.id.nav_pesquisa_pesquisar,
            R.id.nav_pesquisa_novos, R.id.nav_pesquisa_zerar, R.id.nav_pesquisa_enviar};

    /**
     * The research was just cleared: its list opens as ListaPesquisaPercoFragment.isListaZerada
     * asks.
     */
    private boolean pesquisaZerada;

    /**
     * -1 opens pesquisaPreco: the products of its server research (list 7) when it has some,
     * otherwise the pricing of one product at a time (0); 6 the same after the research was
     * cleared; 1 the products registered on the device, 2 clears the research; 3 (after a send)
     * and 4 (back from a history) show the competitor's researches again on the sent tab, 5 (the
     * drawer) on the not-sent tab.
     */
    public void mudarFragmentPesquisaPreco(int opcao) {
        drawerUNLOCKED();
        layout_exportar_csv.setVisibility(View.GONE);
        habilitarItens(opcao < 3 || opcao == 6, ITENS_PESQUISA);
        switch (opcao) {
            case -1:
            case 6:
                pesquisaZerada = opcao == 6;
                habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(handlerTaskGetListDAO, 7, pesquisaPreco).execute(this);
                break;
            case 0:
                if (ultimaLeituraPesquisaPerco == null) {
                    ultimaLeituraPesquisaPerco = new UltimaLeitura();
                }
                trocarFragment(new PesquisaPercoFragment());
                break;
            case 1:
                trocarFragment(new ListaProdutoNovoFragment());
                break;
            case 2:
                trocarFragment(new ZerarPesquisaPrecoFragment());
                break;
            default:
                pesquisaPreco = null;
                LojaConcorrenteFragment lojaConcorrenteFragment = new LojaConcorrenteFragment();
                lojaConcorrenteFragment.position = 1;
                lojaConcorrenteFragment.isTrocaConcorrente = opcao == 5;
                trocarFragment(lojaConcorrenteFragment);
                habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(handlerTaskGetListDAO, 8, loja.getCod(), concorrenteSelecionado).execute(this);
                break;
        }
    }

    /**
     * The competitors of the store, from the server, replace the ones on the device.
     */
    public HandlerTask handlerListarConcorrente = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 4, loja, new JsonParser<>(Concorrente.class).toList(valueRead, Concorrente[].class))
                    .execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerListarConcorrente");
        }
    };

    /**
     * A new research of the store at the chosen competitor, named by the user. It follows the
     * store's latest research downloaded from the server (its start date is that research's), or
     * starts now when there is none.
     */
    private void inicializarDialogNovaPesquisa() {
        Long ultima = new PesquisaPrecoHipcowDAO(this).ultimaDataPesquisaHipcow(loja.getCod());
        Date dataInicio = ultima == null ? new Date() : new Date(ultima);
        View view = inicializarDialogNovo(R.string.main_coleta_pesquisa_nova, (dialogo, nome) -> {
            new PesquisaPrecoDAO(this).inserirPesquisaPreco(new PesquisaPreco(loja.getCod(), concorrenteSelecionado, nome, dataInicio));
            new TaskGetListDAO(handlerTaskGetListDAO, 8, loja.getCod(), concorrenteSelecionado).execute(this);
            return true;
        });
        view.findViewById(R.id.layout_data_pesquisa).setVisibility(View.VISIBLE);
        EditText edit_dt_pesquisa = view.findViewById(R.id.edit_dt_pesquisa);
        edit_dt_pesquisa.setEnabled(false);
        edit_dt_pesquisa.setText(new SimpleDateFormat("dd/MM/yyyy").format(dataInicio));
    }

    /**
     * The research in concorrente (the one being sent, or a sent one on its history) as a CSV
     * file, handed on.
     */
    public void exportarCSV() {
        StringBuilder csv = new StringBuilder(getString(R.string.main_coleta_pesquisa_arquivo_cabecalho));
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        for (ProdutoPesquisa produtoPesquisa : concorrente.getPesquisas()) {
            csv.append('\n').append(produtoPesquisa.getCodigoPlu()).append(';').append(produtoPesquisa.getCodBarra())
                    .append(';').append(produtoPesquisa.getDescricao()).append(';').append(produtoPesquisa.getPreco())
                    .append(';').append(formato.format(produtoPesquisa.getDataPesquisa()));
        }
        compartilharCSV("pesquisa_" + concorrente.getIdConcorrente() + "_" + concorrente.getIdPesquisaPreco() + ".csv", csv);
    }

    /**
     * The CSV handed on last is deleted once the app it went to is done with it.
     */
    public void deletarCSV() {
        if (arquivoCSV != null) {
            arquivoCSV.delete();
            arquivoCSV = null;
        }
    }

    private File arquivoCSV;

    /**
     * Writes a CSV file to the app's external files folder and hands it on with a share Intent;
     * the answer comes back to onActivityResult (CODIGO_CSV).
     */
    private void compartilharCSV(String nome, CharSequence conteudo) {
        arquivoCSV = new File(getExternalFilesDir(null), nome);
        try (Writer saida = new OutputStreamWriter(new FileOutputStream(arquivoCSV), StandardCharsets.UTF_8)) {
            saida.write(conteudo.toString());
        } catch (IOException e) {
            inicializarDialogMensagem(mensagemErro(e, "compartilharCSV"), R.layout.dialog_default_alert_error);
            return;
        }
        Intent envio = new Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".arquivos", arquivoCSV))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(envio, nome), CODIGO_CSV);
    }

    // ---------------------------------------------------------------- Separação (menu 8)

    /**
     * The store's separations, kept while the module is open so that coming back to them keeps
     * the store chosen there.
     */
    private LojaSeparacaoFragment lojaSeparacaoFragment;

    private final Modulo moduloSeparacao = new Modulo() {
        @Override
        public void abrir() {
            lojas = null;
            separacoes = null;
            limparConferenciaSeparacao();
            lojaSeparacaoFragment = new LojaSeparacaoFragment();
            fab_novo_coleta_dado.setOnClickListener(v -> inicializarDialogNovaSeparacao());
            fab_list_Separacao.setOnClickListener(v -> inicializarDialogListaSeparacao());
            swipeView.setOnRefreshListener(MainActivity.this::atualizarTelaSeparacao);
            menu.setGroupVisible(R.id.separacao_dav, false);
            menu.setGroupVisible(R.id.separacao, true);
            mudarFragmenteSeparacao(-1);
        }

        @Override
        public boolean item(int id) {
            if (id == R.id.nav_separacao_lista) {
                mudarFragmenteSeparacao(-1);
            } else if (id == R.id.nav_separacao_separar) {
                mudarFragmenteSeparacao(1);
            } else if (id == R.id.nav_separacao_conferir) {
                mudarFragmenteSeparacao(2);
            } else if (id == R.id.nav_separacao_alterar) {
                mudarFragmenteSeparacao(3);
            } else if (id == R.id.nav_separacao_zerar) {
                mudarFragmenteSeparacao(4);
            } else if (id == R.id.nav_separacao_enviar) {
                enviarSeparacao(8);
            } else {
                return false;
            }
            return true;
        }

        /**
         * 19: the store's separations, shown on their list. 20: the orders and items of the
         * separation opened, picked or checked. 21 and 22: the orders already in a separation,
         * then the store's orders without them, to choose from.
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean lista(Object object, int opcao) {
            if (option != 8) {
                return false;
            }
            switch (opcao) {
                case 19:
                    separacoes = (List<Separacao>) object;
                    if (fragment instanceof LojaSeparacaoFragment) {
                        fragment.onResume();
                    } else {
                        mudarFragmenteSeparacao(-1);
                    }
                    return true;
                case 20:
                    limparConferenciaSeparacao();
                    mudarFragmenteSeparacao(loja.isHabilitaSeparacaoDuasEtapas() && pedidoSelecionadaSeparacao.getSeparacao().isConferir() ? 2 : 1);
                    return true;
                case 21:
                    removerPedidos = (List<PedidoSeparacao>) object;
                    new TaskGetListDAO(handlerTaskGetListDAO, 22, loja.getCod()).execute(MainActivity.this);
                    return true;
                case 22:
                    pedidoSeparacaoList = new ArrayList<>();
                    for (PedidoSeparacao pedido : (List<PedidoSeparacao>) object) {
                        if (!removerPedidos.contains(pedido)) {
                            pedidoSeparacaoList.add(pedido);
                        }
                    }
                    mudarFragmenteSeparacao(0);
                    return true;
            }
            return false;
        }

        /**
         * 5: the store has products, so its separations are fetched. 10: the separation chosen
         * has orders, which are read with their items, or it has none yet and the orders are
         * offered. One waiting for its check or recount first gets its orders again from the
         * server, with the quantities picked.
         */
        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (option != 8) {
                return false;
            }
            if (opcao == 5 && fragment instanceof LojaSeparacaoFragment) {
                lojaSeparacaoFragment.atualizaListaSeparacao();
            } else if (opcao == 10 && existes && (pedidoSelecionadaSeparacao.getSeparacao().isConferir() || pedidoSelecionadaSeparacao.getSeparacao().isRecontar())) {
                new TaskRest(TaskRest.RequestMethod.POST, handlerItensSeparacao, MainActivity.this, PrefsUtil.getToken(MainActivity.this))
                        .execute(String.format(RestAddress.BUSCAR_ITENS_PEDIDOS_SEPARACAO, PrefsUtil.getEndereco(MainActivity.this),
                                androidInformation.getMacAddress(), androidInformation.getSerial()),
                                new JsonParser<>(PedidoSelecionadaSeparacao.class).fromObject(pedidoSelecionadaSeparacao));
            } else if (opcao == 10) {
                new TaskGetListDAO(handlerTaskGetListDAO, existes ? 20 : 21, pedidoSelecionadaSeparacao).execute(MainActivity.this);
            } else {
                return false;
            }
            return true;
        }

        /**
         * 19: the server's separations are saved, and the list is read again. 13: the orders
         * chosen are tied to the separation, and 20: the server's orders of the separation are
         * saved; either way they are read with their items.
         */
        @Override
        public boolean insercao(int opcao) {
            if (option != 8) {
                return false;
            }
            if (opcao == 19) {
                new TaskGetListDAO(handlerTaskGetListDAO, 19, loja.getCod()).execute(MainActivity.this);
            } else if (opcao == 13 || opcao == 20) {
                new TaskGetListDAO(handlerTaskGetListDAO, 20, pedidoSelecionadaSeparacao).execute(MainActivity.this);
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * The screens of the separation: -1 the store's separations, 0 the orders to choose for it, 1
     * picking the products, 2 checking them (second step), 3 changing a check, 4 clearing it.
     */
    public void mudarFragmenteSeparacao(int opcao) {
        fab_list_Separacao.setVisibility(View.GONE);
        switch (opcao) {
            case -1:
                layout_informacao_separacao.setVisibility(View.GONE);
                trocarFragment(lojaSeparacaoFragment);
                break;
            case 0:
                trocarFragment(new PedidoSeparacaoFragment());
                break;
            default:
                drawerUNLOCKED();
                layout_informacao_separacao.setVisibility(View.VISIBLE);
                trocarFragment(opcao == 1 ? new ListaProdutoSeparationFragment() : opcao == 2 ? new ContagemSeparacaoFragment()
                        : opcao == 3 ? new AlterarContagemSeparacaoFragment() : new ZerarSeparacaoFragment());
        }
    }

    /**
     * The store's separations from the server (conferir=0), saved on the device through option
     * 19.
     */
    public HandlerTask handlerBuscarSeparacao = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 19, new JsonParser<>(ConferenciaSeparacao.class).toList(valueRead, ConferenciaSeparacao[].class))
                    .execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerBuscarSeparacao");
        }
    };

    /**
     * The orders of the separation opened for its check or recount, with the quantities picked,
     * saved on the device through option 20.
     */
    public HandlerTask handlerItensSeparacao = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 20, loja, new JsonParser<>(PedidoSeparacao.class).toList(valueRead, PedidoSeparacao[].class))
                    .execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerItensSeparacao");
        }
    };

    /**
     * Forgets what the checking screens kept of the separation: their item lists and last
     * readings.
     */
    public void limparConferenciaSeparacao() {
        itemSeparacaoPedidosPesados = null;
        itemSeparacaoPedidosPesadosAlterar = null;
        ultimaLeituraSeparacaoContagem = new UltimaLeitura();
        ultimaLeituraSeparacaoAletraContagem = new UltimaLeitura();
    }

    /**
     * The drawer's sending of the separation (8) or of the DAV picking (9).
     */
    private void enviarSeparacao(int rotina) {
        option = rotina;
        fab_list_Separacao.setVisibility(View.GONE);
        mudarFragmentComunicacao();
    }

    /**
     * Pulling the screen down fetches the separations again, or the orders on the orders screen.
     */
    private void atualizarTelaSeparacao() {
        swipeView.setRefreshing(false);
        if (!chamarTela("atualizaListaSeparacao")) {
            chamarTela("atualizarPedidos");
        }
    }

    /**
     * The floating button of the separations list: a new separation of the store, by name.
     */
    private void inicializarDialogNovaSeparacao() {
        inicializarDialogNovo(R.string.main_separacao_nova, R.string.main_separacao_nome, R.string.confirmar, (dialogo, nome) -> {
            new SeparacaoDAO(this).inseriSeparacao(new Separacao(loja.getCod(), nome, Calendar.getInstance(),
                    loja.isHabilitaSeparacaoDuasEtapas()));
            new TaskGetListDAO(handlerTaskGetListDAO, 19, loja.getCod()).execute(this);
            return true;
        });
    }

    /**
     * The floating button of the checking screens: the separation's products, for one with no
     * barcode (a weighed one) to be chosen from the list.
     */
    private void inicializarDialogListaSeparacao() {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.main_lista_separacao)).setView(recyclerView)
                .setNegativeButton(getString(R.string.sair), null).show();
        recyclerView.setAdapter(new RVAdapterSeparacaoPesado(fragment instanceof AlterarContagemSeparacaoFragment
                ? itemSeparacaoPedidosPesadosAlterar : itemSeparacaoPedidosPesados, this, item -> {
            dialog.dismiss();
            chamarTela("populaItemSeparacao", item);
        }));
    }

    // ---------------------------------------------------------------- Separação DAV (menu 9)

    /**
     * The store's DAV orders, kept while the module is open so that coming back to them keeps the
     * store chosen there.
     */
    private LojaSeparacaoDavFragment lojaSeparacaoDavFragment;

    private final Modulo moduloSeparacaoDav = new Modulo() {
        @Override
        public void abrir() {
            lojas = null;
            separacoes = null;
            pedidoDavs = null;
            lojaSeparacaoDavFragment = new LojaSeparacaoDavFragment();
            swipeView.setOnRefreshListener(MainActivity.this::atualizarTelaSeparacao);
            menu.setGroupVisible(R.id.separacao, false);
            menu.setGroupVisible(R.id.separacao_dav, true);
            layout_informacao_separacao.setVisibility(View.GONE);
            trocarFragment(lojaSeparacaoDavFragment);
        }

        @Override
        public boolean item(int id) {
            if (id == R.id.nav_separacao_dav_lista) {
                mudarFragmenteSeparacaoDav(1);
            } else if (id == R.id.nav_separacao_dav_separar) {
                // Read again from the device, where clearing the picking leaves its quantities.
                pedidoDavSelecionado.setItemPedidoDavs(new ArrayList<>());
                new TaskGetListDAO(handlerTaskGetListDAO, 26, pedidoDavSelecionado).execute(MainActivity.this);
            } else if (id == R.id.nav_separacao_dav_zerar) {
                mudarFragmenteSeparacaoDav(3);
            } else if (id == R.id.nav_separacao_dav_enviar) {
                enviarSeparacao(9);
            } else {
                return false;
            }
            return true;
        }

        /**
         * 5: the store has products, so its DAV orders are fetched.
         */
        @Override
        public boolean verificacao(Boolean existes, int opcao) {
            if (option != 9 || opcao != 5 || !(fragment instanceof LojaSeparacaoDavFragment)) {
                return false;
            }
            lojaSeparacaoDavFragment.atualizarPedidos();
            return true;
        }

        /**
         * 25: the store's DAV orders, shown on their list. 26: the items of the DAV chosen, read
         * from the device.
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean lista(Object object, int opcao) {
            if (option == 9 && opcao == 25) {
                pedidoDavs = (List<PedidoDav>) object;
                if (fragment instanceof LojaSeparacaoDavFragment) {
                    fragment.onResume();
                } else {
                    trocarFragment(lojaSeparacaoDavFragment);
                }
                return true;
            }
            if (option == 9 && opcao == 26) {
                mudarFragmenteSeparacaoDav(2);
                return true;
            }
            return false;
        }

        /**
         * 23: the server's DAV orders are saved, and the list is read again. 24: the items of the
         * DAV chosen are saved and read back.
         */
        @Override
        public boolean insercao(int opcao) {
            if (option == 9 && opcao == 23) {
                new TaskGetListDAO(handlerTaskGetListDAO, 25, loja.getCod()).execute(MainActivity.this);
                return true;
            }
            if (option == 9 && opcao == 24) {
                mudarFragmenteSeparacaoDav(2);
                return true;
            }
            return false;
        }
    };

    /**
     * The screens of the DAV picking: 1 the store's DAV orders, read again from the device, 2
     * picking the DAV chosen, 3 clearing its picking.
     */
    public void mudarFragmenteSeparacaoDav(int opcao) {
        switch (opcao) {
            case 1:
                layout_informacao_separacao.setVisibility(View.GONE);
                habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(handlerTaskGetListDAO, 25, loja.getCod()).execute(this);
                break;
            case 2:
                drawerUNLOCKED();
                trocarFragment(new ListaProdutoSeparacaoDavFragment());
                break;
            case 3:
                trocarFragment(new ZerarSeparacaoDavFragment());
                break;
        }
    }

    /**
     * The store's DAV orders from the server, saved on the device through option 23.
     */
    public HandlerTask handlerBuscarSeparacaoDav = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            new TaskInsertDAO(handlerTaskInsertDAO, 23, new JsonParser<>(PedidoDav.class).toList(valueRead, PedidoDav[].class)).execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerBuscarSeparacaoDav");
        }
    };

    /**
     * The items of the DAV chosen, from the server, saved on the device through option 24.
     */
    public HandlerTask handlerListarItensPedidoDav = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            pedidoDavSelecionado.setItemPedidoDavs(new JsonParser<>(ItemPedidoDav.class).toList(valueRead, ItemPedidoDav[].class));
            new TaskInsertDAO(handlerTaskInsertDAO, 24, pedidoDavSelecionado).execute(MainActivity.this);
        }

        @Override
        public void onError(Exception erro) {
            falha(erro, "handlerListarItensPedidoDav");
        }
    };

    /**
     * The customer of the DAV being picked, beside its number over the screen.
     */
    public void mostrarClientePedidoDav() {
        text_nome_loja_destino.setText(pedidoDavSelecionado.getCliente().getNome());
    }
}
