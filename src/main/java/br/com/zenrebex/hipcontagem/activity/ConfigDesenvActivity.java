/*
 * Developer settings screen with maintenance actions on the local database and stored preferences:
 * export a backup, rerun the upgrade path, delete and recreate the database after a typed
 * confirmation, clear the saved address or all preferences, and load a fixed set of sample price
 * surveys. Most buttons wired in onCreate call one private method that does its work on the main
 * thread inside the click handler. The export path shares state through the flags iniciado,
 * startExportaBanco and bancoExportado and through the two layouts it swaps. Its result dialogs
 * call limpar, which brings the buttons back and resets those flags so another export can run.
 * Every dialog is built non-cancelable, so it closes only through its own buttons.
 */
package br.com.zenrebex.hipcontagem.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.dao.BackupDAO;
import br.com.zenrebex.hipcontagem.dao.DBHelper;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

public class ConfigDesenvActivity extends AppCompatActivity {

    /**
     * Shown while an export is running; exportDB makes it visible and limpar hides it again.
     */
    private LinearLayout layout_loading_exportacao;
    /**
     * Holds the action buttons; exportDB hides it during an export and limpar restores it.
     */
    private LinearLayout layout_botoes;

    /**
     * Loop exit flag for exportDB: set once bancoExportado holds a value, cleared again by limpar.
     */
    private boolean startExportaBanco = false;
    /**
     * Guards the export call so the loop in exportDB starts BackupDAO's export only once per
     * exportDB call.
     */
    private boolean iniciado = false;
    /**
     * Export result, kept boxed so exportDB can tell "no result yet" (null, before the first
     * export) from a failure (false); limpar sets it to false rather than back to null.
     */
    private Boolean bancoExportado;

    /**
     * Error text, built only when the export throws; exportDB passes it to the error dialog and
     * uses a fixed message instead while it is still null.
     */
    private StringBuilder messageErro;

    /**
     * Keyboard service, used by the delete confirmation dialog to show and hide the soft keyboard.
     */
    private InputMethodManager methodManager;

    /**
     * Cached SDK level; each dialog reveals its icon image only when this is LOLLIPOP_MR1 (API 22)
     * or lower.
     */
    private int versaoSDK;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_desenv);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so onResume can set its title and the options menu
        // is placed in it.
        setSupportActionBar(toolbar);

        versaoSDK = Build.VERSION.SDK_INT;
        methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        layout_loading_exportacao = findViewById(R.id.layout_loading_exportacao);
        layout_botoes = findViewById(R.id.layout_botoes);

        Button btnExporta = findViewById(R.id.btn_exporta_banco);
        Button btnLimparIp = findViewById(R.id.btn_limpar_ip);
        Button btnZerar = findViewById(R.id.btn_zerar_parametros);
        Button btnAttBanco = findViewById(R.id.btn_att_banco);
        Button btnDeletar = findViewById(R.id.btn_deletarbanco);
        Button btnInsere = findViewById(R.id.btn_insere_pesquisa);

        // The export runs within this click handler on the main thread, and its result dialog is
        // opened before the handler returns.
        btnExporta.setOnClickListener(v -> exportDB());

        // Overwrites the stored address through PrefsUtil at once, with no confirmation.
        btnLimparIp.setOnClickListener(v -> PrefsUtil.saveEndereco(ConfigDesenvActivity.this, ""));
        // Wipes the stored preferences at once, also without a confirmation dialog.
        btnZerar.setOnClickListener(v -> PrefsUtil.clearPreferences(ConfigDesenvActivity.this));


        btnAttBanco.setOnClickListener(v -> attBanco());
        // Deleting is not immediate: inicializarDialog first asks the user to type a confirmation
        // word.
        btnDeletar.setOnClickListener(v -> inicializarDialog());

        btnInsere.setOnClickListener(v -> inserirInformacoes());
        // The sample-data button is wired but hidden from the start, so its handler runs only if
        // the button is made visible.
        btnInsere.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        // getSupportActionBar returns the toolbar installed in onCreate; the title is set again on
        // every resume, not only at creation.
        getSupportActionBar().setTitle(getString(R.string.settings_dv));
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of going through the default back handling.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is inflated and its btn_logout item is forced visible; on this
        // screen selecting it only closes the activity.
        MenuItem menuPrimeiroAcesso = menu.findItem(R.id.btn_logout);
        menuPrimeiroAcesso.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.btn_logout) {
            // After finish the superclass handler still runs, and its return value is what the
            // framework receives.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void attBanco() {
        DBHelper dbHelper = new DBHelper(this);
        // This calls the upgrade path directly with old and new versions both DB_VERSION, so it
        // runs whatever onUpgrade does no matter which version the stored database reports.
        dbHelper.onUpgrade(dbHelper.getWritableDatabase(), DBHelper.DB_VERSION, DBHelper.DB_VERSION);
        // Closing releases the connection that getWritableDatabase opened for the upgrade call.
        dbHelper.close();
    }

    private void deletarBanco() {
        // Three separate helpers run in turn, each closed before the next one opens, so every step
        // gets its own writable connection: the two deletion calls first, then the helper's
        // onCreate on a fresh connection.
        DBHelper helperVelho = new DBHelper(this);
        helperVelho.DeletarBancoVelho(helperVelho.getWritableDatabase(), DBHelper.DB_VERSION);
        helperVelho.close();
        DBHelper helperNovo = new DBHelper(this);
        helperNovo.DeletarBancoNovo(helperNovo.getWritableDatabase());
        helperNovo.close();
        DBHelper helperCriacao = new DBHelper(this);
        helperCriacao.onCreate(helperCriacao.getWritableDatabase());
        helperCriacao.close();
    }

    private void exportDB() {

        // Buttons are swapped for the loading layout before the export starts; limpar reverses
        // this once a result dialog is acknowledged.
        layout_botoes.setVisibility(View.GONE);
        layout_loading_exportacao.setVisibility(View.VISIBLE);

        // The loop ends as soon as bancoExportado is non-null. On the first pass iniciado is
        // false, so the export runs once and stores either its result or false from the catch;
        // once that value is non-null, the check below ends the loop on the same pass.
        while (!startExportaBanco) {
            if (!iniciado) {
                try {
                    // Set before the call so no later pass repeats the export, even when the call
                    // throws.
                    iniciado = true;
                    bancoExportado = new BackupDAO(this).exportDB();
                } catch (Exception e) {
                    // The stack trace is captured as text so the full failure can be shown in the
                    // error dialog.
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));

                    messageErro = new StringBuilder();
                    messageErro.append("Erro Message: ").append(e.getMessage()).append("\n");
                    messageErro.append("StackTrace: ").append(errors);

                    // Failure is recorded as false so the loop can end and the error dialog is
                    // chosen.
                    bancoExportado = false;
                }
            }
            if (bancoExportado != null) {
                startExportaBanco = true;
            }
        }
        // Unboxing cannot meet null here because the loop only exits with bancoExportado set. True
        // opens the success dialog; false opens the error dialog with the captured text, or the
        // fixed message when no exception built one.
        if (bancoExportado)
            inicializarDialogSucesso();
        else
            inicializarDialogErro(messageErro != null ? messageErro.toString() : "Erro ao exportar banco");
    }

    private void inicializarDialogSucesso() {

        // Inflated with a null parent because AlertDialog adds it as its own content view.
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        // show() creates the dialog, displays it and returns it, so the OK listener below can
        // dismiss that same instance.
        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setView(view)
                .show();

        TextView textMessage = view.findViewById(R.id.text_message_default_alert);
        textMessage.setText("Banco Exportado com sucesso");

        // The icon image is revealed only on API 22 and lower; on newer levels it keeps the
        // visibility set in the layout.
        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        Button btnOk = view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(v -> {
            // Clicks count only in touch mode, so a click from a keyboard or D-pad leaves the
            // dialog open. On OK, limpar restores the buttons and resets the export flags before
            // the dialog closes.
            if (v.isInTouchMode()) {
                limpar();
                dialog.dismiss();
            }
        });
    }

    private void inicializarDialog() {

        View view = getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setView(view)
                .show();

        // Confirmation dialog for deletarBanco: the message explains the deletion and an answer
        // field collects the word that allows it.
        TextView textMessage = view.findViewById(R.id.text_message_default_question);
        textMessage.setText(getString(R.string.message_deletar_banco));

        final EditText edit_resposta = view.findViewById(R.id.edit_default_answer);

        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        LinearLayout layout_edit_default_answer = view.findViewById(R.id.layout_edit_default_answer);
        // The answer field's container is made visible so the confirmation word can be typed.
        layout_edit_default_answer.setVisibility(View.VISIBLE);

        ImageView clear = view.findViewById(R.id.image_view_limpar);
        // The clear icon empties the answer field; the focus listener below shows it only while
        // the field has focus.
        clear.setOnClickListener(v -> edit_resposta.setText(""));

        edit_resposta.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                clear.setVisibility(View.VISIBLE);
            else
                clear.setVisibility(View.GONE);
        });


        // Showing the keyboard is posted 20 ms later, so it runs after requestFocus on the next
        // line has given the field focus and while the dialog is already on screen.
        edit_resposta.postDelayed(() -> methodManager.showSoftInput(edit_resposta, 0), 20);
        edit_resposta.requestFocus();
        final Button btnOk = view.findViewById(R.id.btn_sim);
        // The yes and no buttons get confirm and exit labels from string resources instead of the
        // layout's defaults.
        btnOk.setText(getString(R.string.confirmar));

        final Button btnSair = view.findViewById(R.id.btn_nao);
        btnSair.setText(getString(R.string.sair));

        btnOk.setOnClickListener(v -> {

            // Deletion needs the trimmed answer to equal sim in any case: for example "  SIM "
            // trims to "SIM" and passes, while any other answer leaves the dialog open and changes
            // nothing.
            if (!edit_resposta.getText().toString().trim().isEmpty() &&
                    edit_resposta.getText().toString().trim().equalsIgnoreCase("sim")) {
                // The database is deleted and recreated first, on the main thread, and only then
                // is the keyboard hidden and the dialog closed.
                deletarBanco();
                methodManager.hideSoftInputFromWindow(edit_resposta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
            }
        });

        btnSair.setOnClickListener(v -> {
            // The keyboard is hidden before dismissing so it does not stay open over the screen
            // once the dialog is gone.
            methodManager.hideSoftInputFromWindow(edit_resposta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });

    }

    private void inicializarDialogErro(String message) {

        // Error dialog that shows the given text unchanged, including the full stack trace when
        // exportDB captured one.
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setView(view)
                .show();

        TextView textMessage = view.findViewById(R.id.text_message_default_alert);
        textMessage.setText(message);

        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        Button btnOk = view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                // limpar puts the screen back in its idle state so the export can be tried again.
                limpar();
                dialog.dismiss();
            }
        });
    }


    /**
     * Resets the export state. bancoExportado becomes false rather than null, but the next
     * exportDB still runs a new export because iniciado and startExportaBanco are cleared as well.
     */
    private void limpar() {
        layout_botoes.setVisibility(View.VISIBLE);
        layout_loading_exportacao.setVisibility(View.GONE);
        startExportaBanco = false;
        bancoExportado = false;
        iniciado = false;
    }

    private void inserirInformacoes() {

        // Loads sample price surveys from fixed data: three survey headers parsed from JSON, each
        // followed by product rows taken from a text block chosen by the header's competitor id.
        JsonParser<PesquisaPreco> parser = new JsonParser<>(PesquisaPreco.class);
        String json = "[{'DataInicio':'2020-12-03T00:00:00','concorrente':{'id':1,'nome':'Teste'},'enviado':false,'idCodigoLoja':1,'nome':'Teste'},\n" +
                "{'DataInicio':'2020-12-03T00:00:00','concorrente':{'id':2,'nome':'Teste'},'enviado':false,'idCodigoLoja':1,'nome':'Teste'},\n" +
                "{'DataInicio':'2020-12-03T00:00:00','concorrente':{'id':4,'nome':'Teste'},'enviado':false,'idCodigoLoja':1,'nome':'Teste'}\n" +
                "]";

        // The array class is passed so the parser can read the JSON array into a list of
        // PesquisaPreco.
        List<PesquisaPreco> pesquisaPrecos = parser.toList(json, PesquisaPreco[].class);

        PesquisaPrecoDAO dao = new PesquisaPrecoDAO(this);

        // Each survey header is inserted before its product rows, and every row is built with p as
        // its parent survey.
        for (PesquisaPreco p : pesquisaPrecos) {

            dao.inserirPesquisaPreco(p);

            // Each entry: codigo,timestamp,preco,flag
            String strProdutos = "";

            // The JSON holds competitor ids 1, 2 and 4, and each has its own case, so every parsed
            // header gets a block of rows.
            switch (p.getConcorrente().getId()) {
                case 1:
                    strProdutos = "17647,1606999227436,3.99,0;21765,1606999235416,4.98,0;13868,1606999268570,4.29,1;16698,1606999279776,6.49,1;43290,1606999290404,7.49,1;45281,1606999303163,11.98,1;22216,1606999314103,1.99,1;26834,1606999328147,5.98,1;13842,1606999343022,3.59,1;35682,1606999357355,6.98,1;30478,1606999371495,3.98,1;16811,1606999424108,3.99,1;47049,1606999440916,4.98,1;29067,1606999458572,4.59,1;18584,1606999480705,24.95,1;48338,1606999495626,20.98,1;24786,1606999518736,14.95,1;13276,1606999529788,22.98,1;46573,1606999546865,23.98,1;45511,1606999556376,23.98,1;22464,1606999576056,6.89,1;51027,1606999588395,6.29,1;13518,1606999600616,6.98,1;35348,1606999625494,6.29,1;13527,1606999637856,9.98,1;37759,1606999649601,7.49,1;13521,1606999673119,8.49,1;41940,1606999719845,7.99,1;12992,1606999735025,3.98,1;36851,1606999754622,8.19,1;39264,1606999778066,9.89,1;41939,1606999794375,10.49,1;14768,1606999843010,7.69,1;17851,1606999865785,10.98,1;44152,1606999909543,1.29,1;47841,1606999922495,8.79,1;35353,1606999936762,6.98,1;14490,1606999958516,5.49,1;12441,1606999969163,6.98,1;40506,1606999977980,6.98,1;16830,1606999998506,5.49,1;29721,1607000039836,4.99,1;15614,1607000074647,32.98,1;13104,1607000126606,3.89,1;43606,1607000147310,3.59,1;26111,1607000177196,3.99,1;10945,1607000232556,2.69,1;31174,1607000246974,2.69,1;26823,1607000276205,26.98,1;13012,1607000306272,23.98,1;38130,1607000333312,7.59,1;36195,1607000352939,7.99,1;13011,1607000404962,23.98,1;21242,1607000444973,23.98,1;11732,1607000493991,4.99,1;30422,1607000546320,21.98,1;38705,1607000567086,22.98,1;25412,1607000584325,16.98,1;22212,1607000626594,18.98,1;18959,1607000665788,7.69,1;16798,1607000683706,7.79,1;35049,1607000693899,2.98,1;30830,1607000705125,3.98,1;17138,1607000716403,11.98,1;16884,1607000740498,6.49,1;11887,1607000752826,4.98,1;20040,1607000780306,9.49,1;39346,1607000791550,4.29,1;18892,1607000811733,1.59,1;28085,1607000823186,1.79,1;11821,1607000853772,1.89,1;35973,1607000898746,7.49,1;46095,1607000928033,3.99,1;11874,1607000941893,5.19,1;46099,1607000957773,5.69,1;11825,1607000978555,8.49,1;19950,1607000997428,4.49,1;46636,1607001008755,7.99,1;18868,1607001027096,7.98,1;19230,1607001051303,5.99,1;18537,1607001061846,4.79,1;16058,1607001077558,2.98,1;12835,1607001094613,12.98,1;47976,1607001112752,11.98,1;21066,1607001137011,19.98,1;38851,1607001161995,21.98,1;26141,1607001177735,18.98,1;25569,1607001189341,6.98,1;14310,1607001204813,3.49,1;23689,1607001215492,4.98,1;29030,1607001324936,8.98,1;33864,1607001359430,1.89,1;12462,1607001375545,1.49,1;15846,1607001392426,1.59,1;14720,1607001412658,4.98,1;34909,1607001433065,17.98,1;13943,1607001445191,2.59,1;47922,1607001475449,1.29,1;35431,1607001499947,5.98,1;18580,1607001517876,2.29,1;10947,1607001529594,2.29,1;24676,1607001543694,2.39,1;24808,1607001556026,2.39,1;22116,1607001599755,3.79,1;15303,1607001636054,3.89,1;23163,1607001658277,11.98,1;18928,1607001671792,1.19,1;12249,1607001682369,1.99,1;39918,1607001712190,5.98,1;12295,1607001739775,4.98,1;19597,1607001764793,13.98,1;34912,1607001794139,11.98,1;24993,1607001810425,9.49,1;11183,1607001824885,6.59,1;12474,1607001850777,10.49,1;36577,1607001863635,5.29,1;15185,1607001877436,5.49,1;21365,1607001891019,5.98,1;13013,1607001903464,3.59,1;16377,1607001913041,3.39,1;30751,1607001922476,3.49,1;12987,1607001940147,4.59,1;13172,1607001964764,3.98,1;21045,1607001974756,2.99,1;21267,1607001983453,3.69,1;18850,1607002031197,4.98,1;23598,1607002046694,5.49,1;23769,1607002060883,11.98,1;33322,1607002085286,1.09,1;35011,1607002127906,2.79,1;14277,1607002139910,2.79,1;39860,1607002150175,2.49,1;32389,1607002204485,2.79,1;37857,1607002282252,2.69,1;40752,1607002302071,1.69,1;32496,1607002331915,1.29,1;38883,1607002345432,1.79,1;21150,1607002369966,4.98,1;40546,1607002394385,4.69,1;35391,1607002407286,6.49,1;32266,1607002420056,8.98,1;17889,1607002433574,3.29,1;19870,1607002447633,3.49,1;20387,1607002459473,4.79,1;29817,1607002470159,6.39,1;13249,1607002483348,6.49,1;13253,1607002494517,7.89,1;17641,1607002508647,14.98,1;10389,1607002533366,3.29,1;29730,1607002545869,2.09,1;25094,1607002556638,3.69,1;13230,1607002569543,2.29,1;17098,1607002582519,2.39,1;24353,1607002595246,4.69,1;10495,1607002621885,2.98,1;19564,1607002658927,34.35,1;17423,1607002717906,2.39,1;41116,1607002738610,1.89,1";
                    break;
                case 2:
                    strProdutos = "39110,1606992202953,7.49,0;16277,1606992218904,6.79,0;20075,1606992229359,7.49,0;22632,1606992242641,6.79,0;38130,1606992258562,7.98,0;17983,1606992279727,24.4,0;24147,1606992291173,24.9,0;13011,1606992307330,25.9,0;32359,1606992317656,31.9,0;26823,1606992334404,33.9,0;28878,1606992347962,33.9,0;31174,1606992373013,2.88,0;16942,1606992384372,2.69,0;10945,1606992398684,2.58,0;20052,1606992415964,3.49,0;11733,1606992435073,4.99,0;39767,1606992461344,2.09,0;19050,1606992490222,4.53,0;18959,1606992511783,7.49,0;34370,1606992552592,7.29,0;16798,1606992566659,7.59,0;14804,1606992600452,7.98,0;13016,1606992613344,8.29,0;36578,1606992641044,2.39,0;40507,1606992654091,1.29,0;37857,1606992670663,2.69,0;30460,1606992700165,1.39,0;33616,1606992717882,5.99,0;11887,1606992727105,5.99,0;22937,1606992740693,3.79,0;31698,1606992758053,4.29,0;16884,1606992772234,6.49,1;19861,1606992783032,2.99,1;19389,1606992796332,3.59,1;35204,1606992806690,3.99,1;30830,1606992820803,4.09,1;17137,1606992833713,2.79,1;18160,1606992844624,2.79,1;31497,1606992864663,2.99,1;32873,1606992877938,1.69,1;44709,1606992890368,1.69,1;15544,1606992908053,17.89,1;38705,1606992946583,23.39,1;33732,1606992964830,18.9,1;22212,1606992979932,18.9,1;30422,1606993004703,20.9,1;25412,1606993047753,20.8,1;46022,1606993099424,3.99,1;18910,1606993126137,1.49,1;43774,1606993141842,9.09,1;11324,1606993154593,3.79,1;11703,1606993168008,3.19,1;36879,1606993182443,3.19,1;18561,1606993211134,2.59,1;19088,1606993305687,9.39,1;40480,1606993318617,5.19,1;36577,1606993334235,4.79,1;15185,1606993344063,4.99,1;22897,1606993356354,6.39,1;14747,1606993379543,2.69,1;30751,1606993392524,3.49,1;19281,1606993407637,6.39,1;11743,1606993426756,3.98,1;16111,1606993438814,4.89,1;12554,1606993451085,1.59,1;33878,1606993467114,3.49,1;12556,1606993482042,15.99,1;39918,1606993494334,5.69,1;12295,1606993512869,5.29,1;10305,1606993535683,25.49,1;17146,1606993553442,13.99,1;11727,1606993568060,13.19,1;45578,1606993579254,12.59,1;17872,1606993594635,16.09,1;15186,1606993606094,10.99,1;14488,1606993617199,11.99,1;53723,1606993632753,2.88,1;53725,1606993650965,3.63,1;23250,1606993664183,2.14,1;56461,1606993674002,2.99,1;12448,1606993690843,7.8,1;17625,1606993704576,3.74,1;19397,1606993716373,2.29,1;40968,1606993736183,4.19,1;11640,1606993751744,4.79,1;30156,1606993772259,3.89,1;22116,1606993791714,3.99,1;22425,1606993815224,3.96,1;17038,1606993857743,8.79,1;10495,1606993899530,2.89,1;29730,1606993910874,2.09,1;16008,1606993926547,2.39,1;17423,1606993939414,2.39,1;19564,1606993957743,29.25,1;22488,1606994037131,25.95,1;44707,1606994051911,2.99,1;25094,1606994063512,3.19,1;24353,1606994079010,4.19,1;17394,1606994093481,2.99,1;16118,1606994125368,2.34,1;16770,1606994141676,2.99,1;13253,1606994163345,7.49,1;13660,1606994178456,13.8,1;13250,1606994188416,5.99,1;13249,1606994197965,5.99,1;16969,1606994212346,5.99,1;16970,1606994222781,5.79,1;32859,1606994233946,3.59,1;17889,1606994247293,3.29,1;19868,1606994258256,3.29,1;20387,1606994278632,4.15,1;27594,1606994299062,5.99,1;15397,1606994314573,10.99,1;31249,1606994334453,5.99,1;21149,1606994350292,5.19,1;46312,1606994365556,3.89,1;15896,1606994377706,3.49,1;44153,1606994419984,0.89,1;21072,1606994438126,4.49,1;26567,1606994452955,2.89,1;16243,1606994467167,14.99,1;35578,1606994492082,6.39,1;14558,1606994527248,12.79,1;14773,1606994548725,7.15,1;10789,1606994566490,7.89,1;14414,1606994623636,2.39,1;24226,1606994637617,1.69,1;25414,1606994696496,1.89,1;21274,1606994732546,5.75,1;47922,1606994745346,1.89,1;21908,1606994768117,23.59,1;19442,1606994804821,8.39,1;28471,1606994819917,5.99,1;26571,1606994835506,8.75,1;24688,1606994857033,4.79,1;14015,1606994871535,9.79,1;33453,1606994888126,14.89,1;15320,1606994901635,5.59,1;13636,1606994910756,5.39,1;33380,1606994926706,7.19,1;11827,1606994983996,1.89,1;28086,1606994999279,1.68,1;18893,1606995031798,1.84,1;50390,1606995055273,3.69,1;47976,1606995091425,10.49,1;30281,1606995123322,9.99,1;18537,1606995137341,4.29,1;19230,1606995149365,5.49,1;19228,1606995161186,5.89,1;19447,1606995174672,6.69,1;14252,1606995212726,6.79,1;42340,1606995222502,9.19,1;11008,1606995233806,9.59,1;13418,1606995311455,1.69,1;28293,1606995341683,4.59,1;28296,1606995355584,4.49,1;19225,1606995389747,7.8,1;30140,1606995415563,7.79,1;39268,1606995428692,9.98,1;36992,1606995446397,7.98,1;12232,1606995468449,8.29,1;22122,1606995489646,10.35,1;17851,1606995505086,10.69,1;13104,1606995524704,3.78,1;12228,1606995537790,3.19,1;21160,1606995562232,3.69,1;30665,1606995573361,3.19,1;39310,1606995586417,4.19,1;35162,1606995607425,3.69,1;26111,1606995630065,3.89,1;29721,1606995662956,4.79,1;12249,1606995684642,1.89,1;14750,1606995700757,1.19,1;17239,1606995762046,17.9,1;17238,1606995785296,17.9,1;14396,1606995809397,14.99,1;12045,1606995831474,13.9,1;12746,1606995914026,16.9,1;13518,1606995939773,4.99,1;11219,1606995993977,8.05,1;24885,1606996012236,8.3,1;52336,1606996035136,3.25,1;13529,1606996058085,5.75,1;17571,1606996099737,21.99,1;44801,1606996127706,6.25,1;40588,1606996142203,6.79,1;47049,1606996160188,4.99,1;32621,1606996204426,8.49,1;16811,1606996256062,5.48,1;16835,1606996288006,2.45,1;35267,1606996303895,5.29,1;20666,1606996324507,2.06,1;47183,1606996370836,7.56,1;43288,1606996410676,4.89,1;18639,1606996428096,1.89,1;11629,1606996440817,9.69,1;14680,1606996488366,3.99,1;46572,1606996513269,22.9,1;19605,1606996528472,8.99,1;19599,1606996540203,10.9,1;14581,1606996555896,21.9,1;13276,1606996566696,23.9,1";
                    break;
                case 4:
                    strProdutos = "20289,1607005687333,27.9,0;14013,1607005727791,23.9,0;21242,1607005748920,25.9,0;13011,1607005802749,25.9,0;24147,1607005818353,24.95,0;17983,1607005835284,23.9,0;36105,1607005848543,7.99,0;38130,1607005864252,6.49,0;37550,1607005880783,7.99,0;14451,1607005912281,2.39,0;31174,1607005942209,2.65,0;16942,1607005962102,2.49,0;17148,1607005978610,4.98,0;13104,1607006005173,3.49,0;26111,1607006118976,3.49,1;31254,1607006132373,6.49,1;12249,1607006159009,1.89,1;13518,1607006175782,5.99,1;35348,1607006193328,5.65,1;22464,1607006207228,4.99,1;19333,1607006240884,4.69,1;39266,1607006285941,8.45,1;12993,1607006299860,8.99,1;41938,1607006314662,10.85,1;19090,1607006375505,3.99,1;21719,1607006387373,4.99,1;20862,1607006399568,6.99,1;11573,1607006412009,11.9,1;11915,1607006436913,6.1,1;32018,1607006447022,4.59,1;20364,1607006468524,5.89,1;20704,1607006480208,3.09,1;19281,1607006493088,5.59,1;14747,1607006501619,3.19,1;36577,1607006535698,4.19,1;15185,1607006558272,4.95,1;15544,1607006578083,18.29,1;33732,1607006586969,18.9,1;25412,1607006614861,15.9,1;22212,1607006630282,15.9,1;39211,1607006643163,7.59,1;16798,1607006659053,7.89,1;18959,1607006668632,7.69,1;13584,1607006689053,4.99,1;32873,1607006711632,1.49,1;24607,1607006761894,2.49,1;18126,1607006772753,6.99,1;43334,1607006799110,2.29,1;14483,1607006812612,2.59,1;31698,1607006831501,3.99,1;28718,1607006848773,3.89,1;10931,1607006858251,6.19,1;16884,1607006870474,6.49,1;46327,1607006890444,4.29,1;13142,1607006906142,9.09,1;18160,1607006919560,2.79,1;11582,1607006949698,3.99,1;26825,1607006963033,1.29,1;38182,1607006981557,1.29,1;37857,1607006994853,2.79,1;30460,1607007020445,1.09,1;18910,1607007031651,1.49,1;18566,1607007077863,3.79,1;42513,1607007092222,2.89,1;30510,1607007136800,3.19,1;13404,1607007201679,4.29,1;11975,1607007230873,6.99,1;22181,1607007285745,12.9,1;10697,1607007307125,29.9,1;45829,1607007360026,1.49,1;16145,1607007380243,1.69,1;19451,1607007392043,1.49,1;15999,1607007575514,11.49,1;47973,1607007623410,11.9,1;33742,1607007644330,4.49,1;23784,1607007659013,5.81,1;30158,1607007672495,1.89,1;48021,1607007720887,5.39,1;15114,1607007741251,5.99,1;18537,1607007752982,4.29,1;12940,1607007765995,13.9,1;11008,1607007808614,9.59,1;19950,1607007822566,5.99,1;11825,1607007835073,9.69,1;35973,1607007855373,6.73,1;31176,1607007872035,6.19,1;11662,1607007882871,6.69,1;53969,1607007932134,3.19,1;13453,1607007945094,7.99,1;44153,1607007958061,1.09,1;17888,1607007984653,4.09,1;20387,1607008030763,4.79,1;40684,1607008044666,3.95,1;15029,1607008063214,6.49,1;13249,1607008076533,5.99,1;13253,1607008094313,7.49,1;10495,1607008133405,2.99,1;21353,1607008151068,1.89,1;21355,1607008199013,2.19,0;17098,1607008209333,2.69,0;29730,1607008217482,2.09,0;41116,1607008229406,1.89,0;22487,1607008241723,1.89,0;25094,1607008251603,3.19,0;24353,1607008282983,3.95,0;17394,1607008292586,3.29,0;14581,1607008423731,19.9,1;44256,1607008445213,22.9,1;14591,1607008470703,19.9,1;39307,1607008491678,7.99,1;16679,1607008510452,6.99,1;32310,1607008537630,6.99,1;48065,1607008548598,1.89,1;47179,1607008565344,6.39,1;16811,1607008585894,7.79,1;30478,1607008659192,4.49,1;47049,1607008691094,5.49,1;29295,1607008704728,6.29,1;44801,1607008728650,6.25,1;17238,1607008783333,17.89,1;14348,1607008803399,12.9,1;";
                    break;
            }

            // Entries are separated by semicolons; the trailing semicolon in the id 4 block adds
            // no entry, because String.split drops trailing empty strings.
            String[] splitProdutos = strProdutos.split(";");

            for (String p2 : splitProdutos) {

                // Fields are used by index, not in order: index 0 is the product code, 2 the
                // price, 1 the millisecond count for the Date and 3 the flag.
                String[] produto = p2.split(",");

                // Trace for "17647,1606999227436,3.99,0": code 17647, price 3.99, a Date of
                // 1606999227436 ms, and flag Boolean.parseBoolean("0"), which is false because
                // that method returns true only for the text true in any letter case.
                ProdutoPesquisa produtoPesquisa = new ProdutoPesquisa(Integer.parseInt(produto[0]), Double.parseDouble(produto[2]), new Date(Long.parseLong(produto[1])), Boolean.parseBoolean(produto[3]), p);
                // Each row is inserted right after it is parsed, so a parse error partway through
                // a block leaves the earlier rows of that block already stored.
                dao.inserirPesquisa(produtoPesquisa);
            }

        }


        // Success dialog for the sample load; its OK calls limpar and then closes the whole
        // screen.
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setView(view)
                .show();

        TextView textMessage = view.findViewById(R.id.text_message_default_alert);
        textMessage.setText("Pesquisa inserida com sucesso");

        // Same icon rule as the other dialogs: the image is revealed only on API 22 and lower.
        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        Button btnOk = view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                limpar();
                dialog.dismiss();
                // finish runs after dismiss, so the user returns to the previous screen once the
                // sample data is stored.
                finish();
            }
        });
    }

}
