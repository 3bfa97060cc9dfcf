/*
 * Shows one button that, after a yes/no confirmation dialog, asks the server for the product
 * barcode list, with the reply going to a handler owned by MainActivity rather than to this
 * fragment. On each resume the button is shown only when the network is up and MainActivity's
 * isIpIncorreto is false; otherwise an offline message replaces it. The click handler checks the
 * network again but not isIpIncorreto, so a connection lost after resume is caught at tap time.
 * The dialogMessage and builder fields live only while the dialog is open, and either answer
 * button dismisses it and clears them.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

public class AtualizarProdutoFragment extends Fragment {

    private Button btn_atualizar_produto;
    private TextView text_message_atualizar_produto;
    private AlertDialog dialogMessage;
    private AlertDialog.Builder builder;

    public AtualizarProdutoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_default, container, false);

        btn_atualizar_produto = (Button)view.findViewById(R.id.btn_default);
        text_message_atualizar_produto = (TextView)view.findViewById(R.id.text_message_default);

        btn_atualizar_produto.setText(getString(R.string.atualizar_produtos));

        btn_atualizar_produto.setOnClickListener(v -> {
            if(PrefsUtil.isNetworkAvailable(getMainActivity())) {
                inicializarDialogBalanco();
            } else {
                btn_atualizar_produto.setVisibility(View.GONE);
                text_message_atualizar_produto.setVisibility(View.VISIBLE);
                text_message_atualizar_produto.setText(getString(R.string.internet_off));
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        getMainActivity().mostraBotaoMenu(0);

        if(PrefsUtil.isNetworkAvailable(getMainActivity()) && !getMainActivity().isIpIncorreto) {
            btn_atualizar_produto.setVisibility(View.VISIBLE);
            text_message_atualizar_produto.setVisibility(View.GONE);
        } else {
            btn_atualizar_produto.setVisibility(View.GONE);
            text_message_atualizar_produto.setVisibility(View.VISIBLE);
            text_message_atualizar_produto.setText(getString(R.string.internet_off));
        }

        // Stops any pull-to-refresh spinner still running on the activity's shared swipe view when
        // this screen comes back.
        getMainActivity().swipeView.setRefreshing(false);

        super.onResume();
    }

    private MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * Builds a dialog that cannot be cancelled by back or an outside tap, so the user must answer
     * yes or no; because both buttons null the fields, each tap on the main button builds a fresh
     * dialog.
     */
    private void inicializarDialogBalanco(){

        builder = new AlertDialog.Builder(getMainActivity());
        builder.setCancelable(false);

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question,null);

        TextView text_message = (TextView) view.findViewById(R.id.text_message_default_question);
        text_message.setText(getString(R.string.message_atualizar_produtos));

        Button btn_sim = (Button) view.findViewById(R.id.btn_sim);
        Button btn_nao = (Button) view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {
            // Clicks that arrive while the device is not in touch mode, such as from a hardware
            // key, are ignored.
            if(v.isInTouchMode()) {

                // Dismiss must come before nulling, since this lambda reads the field at click
                // time.
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;

                // Locks the drawer and disables pull-to-refresh before the request starts, so the
                // user cannot navigate away or trigger a refresh while products load.
                getMainActivity().drawerLOCKED();
                getMainActivity().swipeView.setRefreshing(false);
                getMainActivity().swipeView.setEnabled(false);

                getMainActivity().habilitaLoading(getString(R.string.message_carregando_produtos));
                getMainActivity().isAtualizarProduto = true;
                // The path is relative; the saved server base from PrefsUtil.getEndereco is
                // prepended below, so a base B yields
                // B/api/Barras/getBarras?macaddress=M&serial=S.
                String url = String.format("/api/Barras/getBarras?macaddress=%s&serial=%s",
                        getMainActivity().androidInformation.getMacAddress(),
                        getMainActivity().androidInformation.getSerial());
                Log.w("AAA", url);
                new TaskRest(TaskRest.RequestMethod.GET,
                        getMainActivity().handlerListarProdutoCodBarra, getMainActivity(), PrefsUtil.getToken(getContext())).
                        execute(new String[]{PrefsUtil.getEndereco(getContext()) + url});
            }
        });
        btn_nao.setOnClickListener(v -> {
            if(v.isInTouchMode()) {
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
            }
        });

        builder.setView(view);

        // The field must be assigned here before the dialog is shown, because both button
        // listeners dereference dialogMessage.
        dialogMessage = builder.create();
        dialogMessage.show();
    }
}
