/*
 * Lets the user reset the separation of the DAV order selected in MainActivity after typing a
 * confirmation word. There is no background check: onResume decides whether the reset button is
 * shown directly from the order's separacaoiniciada flag. On confirmation, PedidoDavDAO zeroes the
 * stored quantities. The flag is then cleared on the selected order and on its entry in the
 * activity's pedidoDavs list. State is shared through MainActivity fields such as
 * pedidoDavSelecionado, pedidoDavs and methodManager.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;

public class ZerarSeparacaoDavFragment extends Fragment {


    private Button btn_zerar_contagem;
    private TextView text_message_zerar_contagem;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_zerar_contagem = view.findViewById(R.id.btn_default);
        btn_zerar_contagem.setText(getString(R.string.zerar_separacao_mercadoria));
        text_message_zerar_contagem = view.findViewById(R.id.text_message_default);


        btn_zerar_contagem.setOnClickListener(v -> {
            inicializarDialog();
        });

        // The button stays hidden until onResume has read the separacaoiniciada flag.
        btn_zerar_contagem.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onResume() {

        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        getMainActivity().mostraBotaoMenu(0);

        super.onResume();

        // A started separation shows the button; otherwise the message explains why there is
        // nothing to reset. The check runs again on each resume.
        if(getMainActivity().pedidoDavSelecionado.isSeparacaoiniciada()){
            btn_zerar_contagem.setVisibility(View.VISIBLE);
            text_message_zerar_contagem.setVisibility(View.GONE);
        }else{
                btn_zerar_contagem.setVisibility(View.GONE);
                text_message_zerar_contagem.setVisibility(View.VISIBLE);
                text_message_zerar_contagem.setText(getString(R.string.separacao_conferencia_zerar));

        }
    }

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

        // Closing the success dialog only dismisses it, with no screen change, so the user stays
        // on this fragment.
        dialog_layout.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                dialog.dismiss();

            }
        });

    }


    /**
     * Dialog de confirmação: o usuário precisa digitar "sim" para zerar a separação.
     */
    private void inicializarDialog() {

        View dialog_layout = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        // The dialog is not cancelable, so only the confirm and exit buttons close it.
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

        // The keyboard request is posted 20 ms later, after requestFocus on the next line has
        // given the field focus.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);
        edit_default_answer.requestFocus();

        Button btn_sim = dialog_layout.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = dialog_layout.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));

        btn_sim.setOnClickListener(v -> {

            // Trimmed, case-insensitive match: " Sim " passes, while any other text leaves the
            // dialog open and the data untouched.
            if (!edit_default_answer.getText().toString().trim().isEmpty() && edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {


                // The stored quantities are zeroed first, then the in-memory flag that onResume
                // reads is cleared.
                new PedidoDavDAO(getMainActivity()).zerarItemPedidoQtd(getMainActivity().pedidoDavSelecionado);
                getMainActivity().pedidoDavSelecionado.setSeparacaoiniciada(false);
                // The selected order must be in pedidoDavs (matched by equals): otherwise indexOf
                // returns -1 and get throws IndexOutOfBoundsException.
                getMainActivity().pedidoDavs.get(getMainActivity().pedidoDavs.indexOf(getMainActivity().pedidoDavSelecionado)).setSeparacaoiniciada(false);

                // The keyboard is hidden while the field is still attached, before the dialog is
                // dismissed.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();

                inicializarDialog(getString(R.string.message_zerar_separacao_sucesso));
            }


        });

        // Exit changes no stored data; it only hides the keyboard and closes the dialog.
        btn_nao.setOnClickListener(v -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });

    }

}
