/*
 * Lets the user delete every product collected in the activity's current data collection. Each
 * time the fragment resumes, TaskDAOVerificar runs with type 3 for coletaDado, and the handler
 * shows the reset button only when the result is true. Pressing the button opens a confirmation
 * dialog with a text field. A confirmed answer deletes the products through ColetaDadoProdutoDAO
 * and opens a success dialog that switches to collection fragment 0. The host must be
 * MainActivity, which supplies coletaDado, methodManager and versaoSDK.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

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
import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZerarColetaDadoFragment extends Fragment {

    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;

    /**
     * Touches the view fields, which onCreateView assigns before onResume starts the task.
     */
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onSuccess(Boolean result, int tipo) {
            // A true result shows the button and hides the message; false does the reverse and
            // sets the message text. The tipo argument is not read.
            if (result) {
                btn_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setVisibility(View.GONE);
            } else {
                btn_zerar_contagem.setVisibility(View.GONE);
                text_message_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setText(getString(R.string.coleta_dado_zerar));
            }
        }

        @Override
        public void onError(Exception ex) {
            // Captures the stack trace as text so the log entry holds it beside the message, then
            // shows the message in a short toast.
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerTaskGetListDAO", ex.getMessage(), errors.toString());
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreHandle() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_coleta_dado));
        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);

        btn_zerar_contagem.setOnClickListener(v -> inicializarDialog());

        // The button starts hidden, so nothing can be reset until the check reports true.
        btn_zerar_contagem.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
        // Runs the check again on every resume, so the button's visibility matches the data after
        // returning from another screen.
        new TaskDAOVerificar(handlerTaskDAOVerificar, 3, getMainActivity().coletaDado).execute(getMainActivity());
    }

    /**
     * Throws ClassCastException if the host activity is not MainActivity, and returns null once
     * the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Opens the success dialog. It cannot be cancelled, so only its OK button closes it.
     */
    private void inicializarDialog(String msg) {
        View viewAux = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(viewAux).show();

        TextView text_message_default_alert = viewAux.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(msg);

        // The icon view is shown only on API 22 and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = viewAux.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        viewAux.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // Clicks made outside touch mode, such as from a keyboard or D-pad, are ignored and
            // leave the dialog open.
            if (v.isInTouchMode()) {
                dialog.dismiss();
                getMainActivity().mudarFragmentColetaDado(0);
            }
        });
    }

    /**
     * Opens the confirmation dialog. Like the success dialog, it cannot be dismissed by back or an
     * outside tap.
     */
    private void inicializarDialog() {
        View viewAux = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(viewAux).show();

        TextView text_message_default_question = viewAux.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(getString(R.string.message_zerar_coleta_dado));

        EditText edit_default_answer = viewAux.findViewById(R.id.edit_default_answer);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = viewAux.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        ((LinearLayout) viewAux.findViewById(R.id.layout_edit_default_answer)).setVisibility(View.VISIBLE);
        final ImageView image_view_limpar = viewAux.findViewById(R.id.image_view_limpar);
        // The clear icon empties the field and is visible only while the field has focus.
        image_view_limpar.setOnClickListener(v -> edit_default_answer.setText(""));
        edit_default_answer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });
        // Posting the request with a 20 ms delay makes it run after show() has returned and the
        // field is attached.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer,0), 20);

        Button btn1 = viewAux.findViewById(R.id.btn_sim);
        btn1.setText(getString(R.string.confirmar));
        Button btn2 = viewAux.findViewById(R.id.btn_nao);
        btn2.setText(getString(R.string.sair));
        // Only clears the collected products once the user types "sim" to confirm
        btn1.setOnClickListener(v -> {
            // The input is trimmed and compared without case. For example, " SIM " passes, while
            // "s" does nothing and gives no feedback.
            if (!edit_default_answer.getText().toString().trim().isEmpty() && edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {
                // The deletion runs synchronously on the UI thread. The keyboard is hidden before
                // dismissal, while the field's window token is still valid.
                new ColetaDadoProdutoDAO(getContext()).excluirTodosProdutoColetado(getMainActivity().coletaDado);
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                inicializarDialog(getString(R.string.message_zerar_coleta_dado_sucesso));
            }
        });
        // Exits without deleting anything, hiding the keyboard first for the same window-token
        // reason.
        btn2.setOnClickListener(v -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });
    }
}
