/*
 * Clears the price survey held in MainActivity.pesquisaPreco, after the user confirms by typing a
 * word. Each onResume runs TaskDAOVerificar with option 4. Its handler shows either the clear
 * button or an empty-survey message, and exactly one of the two is visible afterwards. The button
 * opens a question dialog. Typing "sim" deletes the searched products through PesquisaPrecoDAO,
 * then calls zerarListaPluAdd on PesquisaPrecoHipcowDAO, both for the same survey. A success
 * dialog then follows, and its OK button switches the activity to survey screen 6 or 0.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoHipcowDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarPesquisaPrecoFragment extends Fragment {
    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;
    /**
     * Created in onCreateView and used only by the confirm button, so the dialog can work only
     * after the view has been built.
     */
    private PesquisaPrecoDAO pesquisaPrecoDAO;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);
        btn_zerar_contagem = view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_pesquisa_preco));
        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);
        pesquisaPrecoDAO = new PesquisaPrecoDAO(getContext());
        btn_zerar_contagem.setOnClickListener(view1 -> inicializarDialog());
        // The button starts hidden, so nothing can be cleared until the onResume check has
        // reported that the survey has data.
        btn_zerar_contagem.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
        // The check is repeated on every resume, so the button reappears or disappears to match
        // the data after the user returns to this screen.
        new TaskDAOVerificar(handlerTaskDAOVerificar, 4, getMainActivity().pesquisaPreco).execute(getMainActivity());
    }

    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onPreHandle() {

        }

        @Override
        public void onSuccess(Boolean existe, int opcao) {
            if (existe) {
                btn_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setVisibility(View.GONE);
            } else {
                btn_zerar_contagem.setVisibility(View.GONE);
                text_message_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setText(getString(R.string.pesquisa_preco_vazio));
            }
        }

        @Override
        public void onError(Exception erro) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            erro.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerTaskDAOVerificar", erro.getMessage(), stringWriter.toString());

            Toast.makeText(getContext(), erro.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Success dialog. Because it is not cancelable, its OK button is the only way to close it.
     */
    private void inicializarDialog(String mensagem) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogLayout = inflater.inflate(R.layout.dialog_default_alert_sucess, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .show();
        ((TextView) dialogLayout.findViewById(R.id.text_message_default_alert)).setText(mensagem);

        // The icon view in the layout is shown only on API level 22 (LOLLIPOP_MR1) or lower.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView view = dialogLayout.findViewById(R.id.image_view_icone);
            view.setVisibility(View.VISIBLE);
        }

        Button btn_ok = dialogLayout.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            // A click delivered while the view is not in touch mode does nothing, so the dialog
            // stays open.
            if (view.isInTouchMode()) {
                dialog.dismiss();
                // The isListaPesquisapreco flag picks the destination: 6 when true, 0 otherwise.
                if (getMainActivity().isListaPesquisapreco) {
                    getMainActivity().mudarFragmentPesquisaPreco(6);
                } else {
                    getMainActivity().mudarFragmentPesquisaPreco(0);
                }
            }
        });
    }

    /**
     * Question dialog that guards the clearing. It is not cancelable, so only Confirmar or Sair
     * closes it.
     */
    private void inicializarDialog() {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogLayout = inflater.inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .show();

        ((TextView) dialogLayout.findViewById(R.id.text_message_default_question)).setText(getString(R.string.message_zerar_pesquisa_preco));
        EditText edit_default_answer = dialogLayout.findViewById(R.id.edit_default_answer);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView view = dialogLayout.findViewById(R.id.image_view_icone);
            view.setVisibility(View.VISIBLE);
        }

        // The shared question layout's answer field is made visible here, because this dialog
        // needs typed confirmation.
        dialogLayout.findViewById(R.id.layout_edit_default_answer).setVisibility(View.VISIBLE);

        ImageView image_view_limpar = dialogLayout.findViewById(R.id.image_view_limpar);

        image_view_limpar.setOnClickListener(view -> edit_default_answer.setText(""));

        edit_default_answer.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });

        // The keyboard request is posted on the field 20 ms later, instead of being made while the
        // dialog is still being shown.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);

        Button btn_sim = dialogLayout.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = dialogLayout.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));

        btn_sim.setOnClickListener(view -> {
            // Only the word "sim" in any case, ignoring surrounding spaces, confirms. For example
            // " SIM " passes, while "s" or an empty field leaves the dialog open with no data
            // changed.
            if (!edit_default_answer.getText().toString().trim().isEmpty() && edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {
                pesquisaPrecoDAO.excluirProdutoPesquisado(getMainActivity().pesquisaPreco);
                new PesquisaPrecoHipcowDAO(getContext()).zerarListaPluAdd(getMainActivity().pesquisaPreco);
                // The keyboard is hidden before dismiss, while the field's window token still
                // belongs to a showing dialog.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                // The question dialog is replaced by the success dialog, whose OK button navigates
                // away.
                inicializarDialog(getString(R.string.message_zerar_pesqusa_preco_sucesso));
            }
        });

        // Sair changes no data. It only hides the keyboard and closes the dialog.
        btn_nao.setOnClickListener(view -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });
    }
}
