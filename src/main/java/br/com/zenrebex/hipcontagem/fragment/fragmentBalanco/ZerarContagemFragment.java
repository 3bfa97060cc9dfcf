/*
 * Lets the user reset the count of the selected balanco for the current store. On each resume a
 * TaskDAOVerificar check decides whether the reset button or an empty-count message is shown. The
 * button opens a confirmation dialog that acts only when the user types "sim". Confirming calls
 * BalancoDAO.zerarContagem and then opens a success dialog. Its OK button puts the activity into a
 * waiting state, flags a running task and starts TaskGetListDAO with the activity's own handler.
 * The fragment depends on its host being MainActivity for the store, the selected balanco, the
 * keyboard manager and the shared views.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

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
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarContagemFragment extends Fragment {

    /**
     * Starts hidden; only a true result in handlerTaskDAOVerificar makes it visible.
     */
    private Button btn_zerar_contagem;

    /**
     * Built in onCreateView with the fragment's context, so it stays null until the view has been
     * created.
     */
    private BalancoDAO balancoDAO;

    private TextView text_message_zerar_contagem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = (Button) view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_contagem));

        text_message_zerar_contagem = (TextView) view.findViewById(R.id.text_message_default);

        balancoDAO = new BalancoDAO(getContext());

        // A click opens the typed-confirmation dialog rather than resetting directly.
        btn_zerar_contagem.setOnClickListener(view12 -> inicializarDialog());

        // Hidden until the check started in onResume reports success; an error from that check
        // leaves it hidden.
        btn_zerar_contagem.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);

        super.onResume();

        // Runs again on every resume, so the button always reflects the activity's current store
        // and balanco; mode 1 and the handler below decide what is shown.
        new TaskDAOVerificar(handlerTaskDAOVerificar, 1, getMainActivity().loja, getMainActivity().getBalancoSelecionado()).execute(getMainActivity());
    }

    /**
     * Receives the check result: true shows the button and hides the message, false hides the
     * button and shows the empty-count text instead.
     */
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {

        @Override
        public void onPreHandle() {}

        @Override
        public void onSuccess(Boolean sucesso, int necessario) {
            if (sucesso) {
                btn_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setVisibility(View.GONE);
            } else {
                btn_zerar_contagem.setVisibility(View.GONE);
                text_message_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setText(getString(R.string.contagem_vazio_zerar));
            }
        }

        @Override
        public void onError(Exception erro) {
            // The stack trace is written into a string so it can be stored through
            // PrefsUtil.geradorLogs together with the message; the user sees only the message in a
            // short toast.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            erro.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskGetListDAO", erro.getMessage(), stringWriter.toString());

            Toast.makeText(getContext(), erro.getMessage(), Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Casts the host; each activity-dependent call in this fragment assumes MainActivity, and
     * getActivity returns null once the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Success dialog shown after a reset; it cannot be cancelled, so OK is the only way out, and
     * OK also starts the reload through the activity.
     */
    private void inicializarDialog(String mensagem) {
        View promptsView;

        promptsView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(promptsView).show();

        TextView text_message = (TextView) promptsView.findViewById(R.id.text_message_default_alert);

        // Up to API 22 the layout's icon view is made visible; on newer versions it keeps the
        // layout's own visibility.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) promptsView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        text_message.setText(mensagem);

        Button btn_ok = (Button) promptsView.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            // Only touch-mode clicks act; a press made through keyboard or D-pad focus does
            // nothing and the dialog stays open.
            if (view.isInTouchMode()) {
                alertDialog.dismiss();

                // The UI enters a waiting state: main layout hidden, waiting text and progress bar
                // shown, swipe refresh disabled and isTaskOn set, all before the reload task
                // starts with mode 2.
                getMainActivity().layout_geral.setVisibility(View.GONE);

                getMainActivity().text_message_produto.setText(getString(R.string.message_aguarde));
                getMainActivity().text_message_produto.setVisibility(View.VISIBLE);

                getMainActivity().progressbar_geral.setVisibility(View.VISIBLE);

                getMainActivity().swipeView.setEnabled(false);

                getMainActivity().isTaskOn = true;

                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 2, getMainActivity().getBalancoSelecionado()).execute(getMainActivity());
            }
        });
    }

    /**
     * Confirmation dialog: the user must type the answer before Confirmar resets the count, while
     * Sair only closes the dialog.
     */
    private void inicializarDialog() {
        View promptsView;

        promptsView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(promptsView).show();

        TextView text_message = (TextView) promptsView.findViewById(R.id.text_message_default_question);
        text_message.setText(getString(R.string.message_zerar_contagem));

        EditText edit_default_answer = (EditText) promptsView.findViewById(R.id.edit_default_answer);
        LinearLayout layout_edit_default_answer = (LinearLayout) promptsView.findViewById(R.id.layout_edit_default_answer);

        layout_edit_default_answer.setVisibility(View.VISIBLE);

        ImageView image_view_limpar = (ImageView) promptsView.findViewById(R.id.image_view_limpar);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) promptsView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        image_view_limpar.setOnClickListener(view -> edit_default_answer.setText(""));

        edit_default_answer.setOnFocusChangeListener((view, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });


        /* teclado */
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);

        Button btn_sim = (Button) promptsView.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = (Button) promptsView.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));

        btn_sim.setOnClickListener(view -> {
            // The trimmed input must equal "sim" ignoring case, so " SIM " passes; any other
            // answer leaves the dialog open and nothing is reset.
            if (!edit_default_answer.getText().toString().trim().isEmpty()
                    && edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {

                // Called directly in the click handler with the store code and the selected
                // balanco code, before the keyboard is hidden and the dialogs are swapped.
                balancoDAO.zerarContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());

                /* esconde teclado */
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                alertDialog.dismiss();

                // The question dialog is dismissed first, and then the success dialog opens.
                inicializarDialog(getString(R.string.message_zerar_contagem_sucesso));
            }
        });

        // Hides the keyboard that was opened when the dialog appeared, then closes the dialog
        // without resetting.
        btn_nao.setOnClickListener(view -> {
            /* esconde teclado */
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            alertDialog.dismiss();
        });

    }
}
