/*
 * Lets the user reset the counted quantities of the order selected in MainActivity for separation,
 * after typing a confirmation word. Each time the fragment resumes, it starts a TaskDAOVerificar,
 * and that task's callback decides whether the reset button or an explanatory message is shown.
 * One test drives three choices: the store enables two-stage separation and the selected order's
 * separation is in the conferir state. That test picks the option code sent to the check, which
 * DAO reset runs and which value is passed to mudarFragmenteSeparacao afterwards. State is shared
 * through MainActivity fields such as pedidoSelecionadaSeparacao, loja and methodManager.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarSeparacaoFragment extends Fragment {


    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;

    /**
     * Callback for the check started in onResume; it writes to the views found in onCreateView, so
     * it relies on that method having run first.
     */
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {

        @Override
        public void onSuccess(Boolean existe, int opcao) {

            // When existe is true only the button shows; otherwise the button is hidden and the
            // message text is chosen by the option code the check was started with.
            if (existe) {
                btn_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setVisibility(View.GONE);
            } else {

                // onResume sends 11 outside the two-stage conference case and 14 inside it, so 14
                // lands in the else branch.
                if (opcao == 11) {
                    btn_zerar_contagem.setVisibility(View.GONE);
                    text_message_zerar_contagem.setVisibility(View.VISIBLE);
                    text_message_zerar_contagem.setText(getString(R.string.separacao_zerar));
                } else {
                    btn_zerar_contagem.setVisibility(View.GONE);
                    text_message_zerar_contagem.setVisibility(View.VISIBLE);
                    text_message_zerar_contagem.setText(getString(R.string.separacao_conferencia_zerar));
                }
            }

        }

        @Override
        public void onError(Exception erro) {
            // The full stack trace is captured as text so it can be logged next to the short
            // message that the toast shows.
            StringWriter errors = new StringWriter();
            erro.printStackTrace(new PrintWriter(errors));
            PrefsUtil.geradorLogs(getMainActivity(), getClass().getName() , "handlerTaskGetListDAO", erro.getMessage(), errors.toString());
            Toast.makeText(getContext(), erro.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * The button starts hidden, so nothing can be reset before the check in onResume reports
     * through the callback.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_separacao_mercadoria));
        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);


        btn_zerar_contagem.setOnClickListener(v -> {
            inicializarDialog();
        });

        btn_zerar_contagem.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onResume() {

        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        getMainActivity().mostraBotaoMenu(0);

        super.onResume();

        // Runs on every resume, so the button's visibility is recomputed each time the screen
        // comes back into view.
        if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas() && getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir()) {
            new TaskDAOVerificar(handlerTaskDAOVerificar, 14, getMainActivity().pedidoSelecionadaSeparacao).execute(getMainActivity());
        } else {
            new TaskDAOVerificar(handlerTaskDAOVerificar, 11, getMainActivity().pedidoSelecionadaSeparacao).execute(getMainActivity());
        }

    }

    /**
     * Throws ClassCastException if the host is not a MainActivity, and getActivity returns null
     * while the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }


    /**
     * Alert dialog de sucesso.
     */
    private void inicializarDialog(String mensagem) {

        View dialog_layout = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialog_layout)
                .show();

        TextView textView = dialog_layout.findViewById(R.id.text_message_default_alert);
        textView.setText(mensagem);

        // On API 22 and below the icon is made visible; on newer versions it keeps whatever
        // visibility the layout gives it.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageViewIcone = dialog_layout.findViewById(R.id.image_view_icone);
            imageViewIcone.setVisibility(View.VISIBLE);
        }

        // Only a click made in touch mode dismisses the dialog and moves on, and the dialog is not
        // cancelable, so this button is its only way out.
        dialog_layout.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                dialog.dismiss();

                // Passes 2 for the two-stage conference case and 1 otherwise, the same split that
                // chose which reset ran.
                if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas() && getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir()) {
                    getMainActivity().mudarFragmenteSeparacao(2);
                } else {
                    getMainActivity().mudarFragmenteSeparacao(1);
                }


            }
        });

    }


    /**
     * Dialog de confirmação: o usuário precisa digitar "sim" para zerar a separação.
     */
    private void inicializarDialog() {

        // With setCancelable(false), back or an outside tap does not close the dialog; only the
        // two buttons below do.
        View dialog_layout = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialog_layout)
                .show();

        TextView textView = dialog_layout.findViewById(R.id.text_message_default_question);
        textView.setText(getString(R.string.message_zerar_coleta_dado));

        EditText edit_default_answer = dialog_layout.findViewById(R.id.edit_default_answer);


        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageViewIcone = dialog_layout.findViewById(R.id.image_view_icone);
            imageViewIcone.setVisibility(View.VISIBLE);
        }

        LinearLayout layout_edit_default_answer = dialog_layout.findViewById(R.id.layout_edit_default_answer);
        layout_edit_default_answer.setVisibility(View.VISIBLE);

        ImageView image_view_limpar = dialog_layout.findViewById(R.id.image_view_limpar);
        image_view_limpar.setOnClickListener(v -> {
            edit_default_answer.setText("");
        });

        edit_default_answer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });

        // The keyboard request is posted 20 ms later, so requestFocus on the next line has already
        // run when the keyboard is asked for.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);
        edit_default_answer.requestFocus();

        Button btn_sim = dialog_layout.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = dialog_layout.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));

        btn_sim.setOnClickListener(v -> {

            // The text is trimmed and compared ignoring case, so " SIM " passes, while "s" or an
            // empty field leaves the dialog open and changes nothing.
            if (!edit_default_answer.getText().toString().trim().isEmpty() && edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {

                // The conference stage only zeroes the conference quantities. Single-stage
                // separation zeroes the item quantities. Either way the items are then read again
                // from the device, and the checking screens forget what they kept of them.
                if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas() && getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir()) {
                    new PedidoSeparacaoDAO(getMainActivity()).zerarQtdProdutoConferencia(getMainActivity().pedidoSelecionadaSeparacao.getItens(), getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino());
                } else {
                    new PedidoSeparacaoDAO(getMainActivity()).zerarItemPedidoQtd(getMainActivity().pedidoSelecionadaSeparacao.getItens(), getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino());
                }
                new PedidoSeparacaoDAO(getMainActivity()).listaItens(getMainActivity().pedidoSelecionadaSeparacao);
                getMainActivity().limparConferenciaSeparacao();

                // The keyboard is hidden before the dismiss, while the field is still attached and
                // its window token is still available.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();

                // The success dialog opens only after the question dialog is closed, and its OK
                // button leads on to the next separation screen.
                inicializarDialog(getString(R.string.message_zerar_separacao_sucesso));
            }


        });

        // Leaving touches no stored data; it only hides the keyboard and closes the dialog.
        btn_nao.setOnClickListener(v -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });

    }

}
