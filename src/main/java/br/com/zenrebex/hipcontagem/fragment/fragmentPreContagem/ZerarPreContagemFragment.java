/*
 * Lets the user wipe the current store's pre-count items, limited to the chosen balanço when one
 * is selected. Each onResume runs TaskDAOVerificar with option 0 for the store and the selected
 * balanço, and its handler shows either the wipe button or a nothing-to-wipe message. The button
 * opens a dialog that deletes only after the user types the confirmation word. A success dialog
 * then follows, and its OK button calls mudarFragmentPrecContagem(0).
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.PreContagemDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarPreContagemFragment extends Fragment {

    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = view.findViewById(R.id.btn_default);

        btn_zerar_contagem.setText(getString(R.string.zerar_pre_contagem));

        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);
        btn_zerar_contagem.setOnClickListener(v -> inicializarDialog());

        // Stays hidden until the check started in onResume reports existing items.
        btn_zerar_contagem.setVisibility(View.GONE);

        return view;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onResume() {


        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
        // The check runs on every resume, so the button state is recomputed each time the screen
        // comes back.
        new TaskDAOVerificar(handlerTaskDAOVerificar, 0, getMainActivity().loja, getMainActivity().getBalancoSelecionado()).execute(getMainActivity());

    }

    /**
     * Receives the check's result: existe chooses between showing the wipe button and showing the
     * empty message.
     */
    @SuppressLint("StaticFieldLeak")
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onSuccess(Boolean existe, int opcao) {

            if (existe) {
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

            // The full stack trace is captured as text for the log entry. The class name logged is
            // that of this anonymous handler, not the fragment.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erro.printStackTrace(pw);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskDAOVerificar", erro.getMessage(), sw.toString());
            Toast.makeText(getContext(), erro.getMessage(), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onPreHandle() {

        }
    };


    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Success dialog with one button. The button closes it and calls mudarFragmentPrecContagem(0),
     * and like the other buttons it ignores clicks made outside touch mode.
     */
    private void inicializarDialog(String mensagem) {

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message = view.findViewById(R.id.text_message_default_alert);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            ImageView imageView = view.findViewById(R.id.image_view_icone);

            imageView.setVisibility(View.VISIBLE);

        }

        text_message.setText(mensagem);

        Button button = view.findViewById(R.id.btn_ok);

        button.setOnClickListener(v -> {

            if (v.isInTouchMode()) {
                dialog.dismiss();
                getMainActivity().mudarFragmentPrecContagem(0);
            }
        });
    }

    /**
     * Non-cancellable confirmation dialog with a text field. Its confirm button deletes only when
     * the typed word matches; its exit button just hides the keyboard and closes.
     */
    private void inicializarDialog() {

        final View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView textMessage = view.findViewById(R.id.text_message_default_question);

        textMessage.setText(getString(R.string.message_zerar_contagem));

        final EditText text = view.findViewById(R.id.edit_default_answer);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.layout_edit_default_answer).setVisibility(View.VISIBLE);

        ImageView imageViewLimpar = view.findViewById(R.id.image_view_limpar);

        imageViewLimpar.setOnClickListener(v -> text.setText(""));
        text.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                imageViewLimpar.setVisibility(View.VISIBLE);
            else
                imageViewLimpar.setVisibility(View.GONE);
        });

        // The keyboard request is posted 20 ms later instead of being made at once, so it runs
        // after the dialog is shown.
        text.postDelayed(() -> getMainActivity().methodManager.showSoftInput(text, 0), 20);

        final Button btn_sim = (Button) view.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = (Button) view.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));

        // Only clears the counting when the user types the confirmation word
        btn_sim.setOnClickListener(v -> {

            // Input is trimmed and compared ignoring case, so " Sim " confirms. Any other text,
            // including empty, leaves the dialog open and deletes nothing.
            if (!text.getText().toString().trim().isEmpty() && text.getText().toString().trim().equalsIgnoreCase("sim")) {

                PreContagemDAO dao = new PreContagemDAO(getContext());

                // With no balanço selected, every pre-count item of the store is deleted;
                // otherwise only the items of that store and that balanço.
                if (getMainActivity().getBalancoSelecionado() == null)
                    dao.excluirIntesPreContagem(getMainActivity().loja.getCod());
                else dao.excluirIntesPreContagem(getMainActivity().loja.getCod(),
                        getMainActivity().getBalancoSelecionado().getCodigo());

                // The keyboard is hidden before the dialog is dismissed, while the field still has
                // its window token.
                getMainActivity().methodManager.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                inicializarDialog(getString(R.string.message_zerar_pre_contagem_sucesso));

            }
        });

        btn_nao.setOnClickListener(v -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });

    }
}
