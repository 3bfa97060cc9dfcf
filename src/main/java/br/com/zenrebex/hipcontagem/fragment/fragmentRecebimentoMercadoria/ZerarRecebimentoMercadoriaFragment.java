/*
 * Lets the user reset the counted quantities of goods received for the orders currently selected
 * in the host activity. Each time the fragment resumes, a background check runs for the current
 * store and selected orders, and its handler either shows the reset button or an empty-list
 * message. Pressing the button opens a confirmation dialog that acts only when the user types the
 * confirmation word. On confirmation, the quantities are reset through PedidoDAO, the cached lists
 * held by MainActivity are cleared, and a success dialog is shown. The success dialog's OK button
 * reloads the order items through MainActivity's own list handler, so state is shared through
 * MainActivity's public fields.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarRecebimentoMercadoriaFragment extends Fragment {

    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;
    /**
     * Created in onCreateView and used by the confirmation dialog to reset quantities in the
     * database.
     */
    private PedidoDAO pedidoDAO;

    /*Objetos de Handler */
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onPreHandle() {

        }

        // A true result means there is something to reset, so the button appears. A false result
        // hides the button and shows the empty-receipt message in the same text view.
        @Override
        public void onSuccess(Boolean resultado, int metodo) {
            if (resultado) {
                btn_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setVisibility(View.GONE);
            } else {
                btn_zerar_contagem.setVisibility(View.GONE);
                text_message_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setText(getString(R.string.recebimento_mercadoria_vazio));
            }
        }

        @Override
        public void onError(Exception e) {
            // The full stack trace is captured as text so it can be logged together with the
            // message. Button visibility is not touched here, so after a first failed check the
            // button stays hidden.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerTaskDAOVerificar", e.getMessage(), sw.toString());
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses a generic layout that has a button and a message view, and relabels them for this
        // screen.
        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_recebimento_mercadoria));
        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);

        pedidoDAO = new PedidoDAO(getContext());

        // Opens the no-argument overload, which is the confirmation dialog and not the success
        // dialog.
        btn_zerar_contagem.setOnClickListener(v -> inicializarDialog());

        btn_zerar_contagem.setVisibility(View.GONE); // OCULTA ATÉ CONCLUIR A VERIFICAÇÃO. ISSO NÃO PERMITIRÁ FAZER CLIQUES REPETIDOS

        return view;
    }

    @Override
    public void onResume() {
        // Hides the activity's floating button and shows the menu button before resuming, so the
        // screen always starts in this state.
        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        getMainActivity().mostraBotaoMenu(View.VISIBLE);
        // The check starts on every resume, not just once, so button visibility is refreshed after
        // returning to this screen.
        super.onResume();
        /* Verifica se existe pedidos para tratar */
        new TaskDAOVerificar(handlerTaskDAOVerificar, 2, getMainActivity().loja, getMainActivity().pedidosSelecionado).execute(getMainActivity());
    }

    /**
     * Assumes the host is MainActivity; every shared field used here is read through this cast.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Success dialog shown after a reset; it is not cancelable, so only its OK button closes it.
     */
    private void inicializarDialog(String mensagem) {

        /* Inicializando componentes do dialog_default_alert */
        View view_dialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
        AlertDialog alerta_sucess = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view_dialog).show();

        TextView text_message_alert_sucess;
        ImageView image_icone;
        Button btn_ok;

        text_message_alert_sucess = view_dialog.findViewById(R.id.text_message_default_alert);
        image_icone = view_dialog.findViewById(R.id.image_view_icone);

        text_message_alert_sucess.setText(mensagem);
        // The icon is shown only on API level 22 or lower; on newer versions it keeps its layout
        // visibility.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            image_icone.setVisibility(View.VISIBLE);
        }

        btn_ok = view_dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            // The click is handled only in touch mode; a click from a hardware key or D-pad does
            // nothing.
            if (v.isInTouchMode()) {
                alerta_sucess.dismiss();
                getMainActivity().itemPedidosPesados = null;

                /** CARREGANDO A LISTA DE ITENS DOS PEDIDOS NOVAMENTE DO BANCO DE DADOS */
                getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_pedidos));
                // The reload result goes to MainActivity's handler, not to this fragment, which
                // rebuilds the cleared itemPedidosPesados list.
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 4, getMainActivity().loja.getCod(), getMainActivity().pedidosSelecionado.getNumerosPedidos()).execute(getMainActivity()); // Carregando todos os itens dos pedidos
            }
        });

    }

    /**
     * Confirmation dialog that asks the user to type an answer before the reset runs.
     */
    private void inicializarDialog() {

        /* Inicializando componentes do dialog_default_question */

        View view_dialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        // Not cancelable, so it closes only through Sair or a confirmed answer.
        final AlertDialog alerta_dados_incorretos = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view_dialog).show();

        TextView text_message_question;
        Button btn_nao, btn_sim;
        EditText edit_resposta;
        ImageView image_icone;

        edit_resposta = view_dialog.findViewById(R.id.edit_default_answer);
        image_icone = view_dialog.findViewById(R.id.image_view_icone);

        text_message_question = view_dialog.findViewById(R.id.text_message_default_question);

        LinearLayout layout_edit_default_answer = view_dialog.findViewById(R.id.layout_edit_default_answer);
        layout_edit_default_answer.setVisibility(View.VISIBLE);

        btn_sim = view_dialog.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));

        btn_nao = view_dialog.findViewById(R.id.btn_nao);

        final ImageView image_view_limpar;

        image_view_limpar = view_dialog.findViewById(R.id.image_view_limpar);

        // The clear icon empties the answer field without closing the dialog.
        image_view_limpar.setOnClickListener(v -> edit_resposta.setText(""));

        // The clear icon is visible only while the answer field has focus.
        edit_resposta.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });

        /* Mostrando o teclado virtual */
        edit_resposta.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_resposta, 0), 20);

        String mensagem = getString(R.string.message_zerar_recebimento);
        text_message_question.setText(mensagem);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            image_icone.setVisibility(View.VISIBLE);
        }

        btn_nao.setText(getString(R.string.sair));

        btn_sim.setOnClickListener(v -> {
            // Só zera quando a resposta digitada for "sim"
            if (!edit_resposta.getText().toString().trim().isEmpty()) {
                // The answer is trimmed and compared ignoring case, so " SIM " passes; any other
                // text leaves the dialog open with nothing changed.
                if (edit_resposta.getText().toString().trim().equalsIgnoreCase("sim")) {

                    // Runs on the click thread with the store code and the selected order numbers,
                    // before any cache is cleared.
                    pedidoDAO.zerarItemPedidoQtd(getMainActivity().loja.getCod(), getMainActivity().pedidosSelecionado.getNumerosPedidos());

                    /* Ocultando o teclado virtual */
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_resposta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    /* Zera o objeto geral da lista e o objeto que utilizo no fragment de RecebimentomercadoriaListaFragment para relargar ele */
                    getMainActivity().itemPedidosPesados = null;
                    // These last-reading references are cleared too, so no screen keeps showing
                    // counts from before the reset.
                    getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem = null;
                    getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem = null;

                    // The question dialog is closed first so the success dialog does not appear
                    // stacked over it.
                    alerta_dados_incorretos.dismiss();

                    String mensagemSucesso = getString(R.string.message_zerar_recebimento_sucesso);

                    inicializarDialog(mensagemSucesso);
                }
            }
        });

        // Sair hides the keyboard and closes the dialog without touching any data or cache.
        btn_nao.setOnClickListener(v -> {
            /* Ocultando o teclado virtual */
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_resposta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            alerta_dados_incorretos.dismiss();
        });
    }
}
