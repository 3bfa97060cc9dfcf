/*
 * A login screen that accepts credentials by one of three paths: a fixed support user whose
 * password must equal MainActivity.geraSenhaDia(), a fixed developer user whose password comes
 * from senhaDev, and ordinary users. Ordinary users are sent to the server through TaskRest, whose
 * reply goes to MainActivity's handlerBuscarUsarioHipcow. When the activity's isIpIncorreto is
 * set, verrificarUsuario checks the local UsuarioDAO and the saved store code instead.
 * bloquearCampos swaps the editable form for a waiting panel before each attempt, and the error
 * dialog's OK button swaps it back. After permissions are granted, onResume skips straight to the
 * next screen when MainActivity already holds a user.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import br.com.zenrebex.hipcontagem.dao.UsuarioDAO;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PermissionUtil;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class LoginFragment extends Fragment {

    private ImageView image_view_limpar_user;
    private ImageView image_view_limpar_password;
    public EditText edit_user;
    private EditText edit_password;
    private LinearLayout layout_login_aguande, layout_login_botoes;
    private Button btn_entrar, btn_sair_login;
    /**
     * Created in onCreateView and used by verrificarUsuario, so that method must not run before
     * the view exists.
     */
    private UsuarioDAO usuarioDAO;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Panning the window keeps the focused field visible above the keyboard instead of
        // resizing the layout.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        usuarioDAO = new UsuarioDAO(getContext());

        layout_login_botoes = (LinearLayout)view.findViewById(R.id.layout_login_botoes);
        layout_login_aguande = (LinearLayout)view.findViewById(R.id.layout_login_aguande);

        btn_entrar = (Button) view.findViewById(R.id.btn_entrar);
        btn_sair_login = (Button) view.findViewById(R.id.btn_sair_login);
        image_view_limpar_password = (ImageView) view.findViewById(R.id.image_view_limpar_password);
        image_view_limpar_user = (ImageView) view.findViewById(R.id.image_view_limpar_user);
        edit_password = (EditText) view.findViewById(R.id.edit_password);
        edit_user = (EditText) view.findViewById(R.id.edit_user);

        TextView text_versao_app = (TextView)view.findViewById(R.id.text_versao_app);
        TextView text_id_token = (TextView)view.findViewById(R.id.text_id_token);

        text_id_token.setVisibility(View.GONE);

        if(getMainActivity().pInfo != null){
            text_versao_app.setText(getString(R.string.lbl_versao_app, getMainActivity().pInfo.versionName));
        } else {
            text_versao_app.setVisibility(View.GONE);
        }

        // The null checks come first so the boxed id is never unboxed for the comparison when it
        // is absent; an id of zero or less leaves the label hidden.
        if(getMainActivity().androidInformation != null && getMainActivity().androidInformation.getIdMobile() != null &&
                getMainActivity().androidInformation.getIdMobile() > 0) {
            text_id_token.setText(getString(R.string.lbl_id_token, String.valueOf(getMainActivity().androidInformation.getIdMobile())));
            text_id_token.setVisibility(View.VISIBLE);
        }

        image_view_limpar_password.setOnClickListener(v -> {
                edit_password.setText("");
        });
        image_view_limpar_user.setOnClickListener(v -> {
                edit_user.setText("");
        });

        // Each clear icon is visible only while its own field has focus.
        edit_user.setOnFocusChangeListener((v, isOnFocus) -> {

            if(isOnFocus){
                image_view_limpar_user.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_user.setVisibility(View.GONE);
            }
        });

        edit_password.setOnFocusChangeListener((v, isOnFocus) -> {

            if(isOnFocus){
                image_view_limpar_password.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_password.setVisibility(View.GONE);
            }
        });

        // Done or Enter on the keyboard runs the same login flow as btn_entrar; returning true
        // consumes the event, while returning false lets other editor actions through.
        edit_password.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                getMainActivity().methodManager.hideSoftInputFromWindow(edit_user.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Trimming means a field holding only spaces counts as empty.
                if(!edit_user.getText().toString().trim().isEmpty() && !edit_password.getText().toString().trim().isEmpty()){

                    // The form is locked before any path runs, so a second tap cannot start
                    // another attempt while one is pending.
                    bloquearCampos(true);

                    // Acesso de suporte com a senha gerada para o dia
                    if (edit_user.getText().toString().trim().equalsIgnoreCase("zenrebex") && edit_password.getText().toString().equals(getMainActivity().geraSenhaDia())) {

                        // The support login builds an in-memory user with store list "0" and every
                        // flag true, with no lookup. The name ignores case and outer spaces, but
                        // the password is compared untrimmed.
                        getMainActivity().usuario = new Usuario(edit_user.getText().toString().trim(), "0", true,
                                true, true, true, true, true, true);

                        // MainActivity.mudarFragmentLoing receives -1 when no preferences are
                        // saved and 0 otherwise.
                        if (PrefsUtil.semPreferencias(getContext())) {
                            getMainActivity().mudarFragmentLoing(-1);
                        } else {
                            getMainActivity().mudarFragmentLoing(0);
                        }
                    } else {

                        // The developer login passes -4 to mudarFragmentLoing without setting
                        // MainActivity.usuario.
                        if(edit_user.getText().toString().trim().equalsIgnoreCase("desenv") &&
                                edit_password.getText().toString().equals(senhaDev())){

                            getMainActivity().mudarFragmentLoing(-4);

                        } else {

                            // With a usable IP, the fragment only starts the request and the
                            // activity's handler continues from there. Otherwise the login falls
                            // back to locally stored users.
                            if(!getMainActivity().isIpIncorreto) {

                                // The format fills the saved base address, the device MAC, the
                                // serial and the app name string into a single-element URL array.
                                new TaskRest(TaskRest.RequestMethod.GET,
                                        getMainActivity().handlerBuscarUsarioHipcow, getMainActivity(), PrefsUtil.getToken(getContext())).
                                        execute(new String[]{String.format("%s/api/Usuario/GetUsuariosApp?macaddress=%s&serial=%s&nameApp=%s",
                                                PrefsUtil.getEndereco(getMainActivity()),
                                                getMainActivity().androidInformation.getMacAddress(),
                                                getMainActivity().androidInformation.getSerial(), getString(R.string.app_name))});

                            } else {
                                verrificarUsuario();
                            }

                        }
                    }

                } else {

                    // Only one field gets an error and focus, the user field taking priority over
                    // the password field.
                    if(edit_user.getText().toString().trim().isEmpty()){
                        edit_user.setError(getString(R.string.userEmpty));
                        edit_user.requestFocus();
                    } else if(edit_password.getText().toString().trim().isEmpty()){
                        edit_password.setError(getString(R.string.passEmpty));
                        edit_password.requestFocus();
                    } else {
                        edit_user.setError(getString(R.string.userEmpty));
                        edit_password.setError(getString(R.string.passEmpty));
                        edit_user.requestFocus();
                    }
                }

                return true;
            }
            return false;
        });

        // This repeats the editor-action flow above step by step, so any change to the login rules
        // has to be made in both places.
        btn_entrar.setOnClickListener(v -> {

            getMainActivity().methodManager.hideSoftInputFromWindow(edit_user.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if(!edit_user.getText().toString().trim().isEmpty() && !edit_password.getText().toString().trim().isEmpty()){

                bloquearCampos(true);

                if(edit_user.getText().toString().trim().equalsIgnoreCase("zenrebex") && edit_password.getText().toString().equals(getMainActivity().geraSenhaDia())) {

                    getMainActivity().usuario = new Usuario(edit_user.getText().toString().trim(),"0", true,
                            true, true, true, true, true, true);

                    if(PrefsUtil.semPreferencias(getContext())){
                        getMainActivity().mudarFragmentLoing(-1);
                    } else {
                        getMainActivity().mudarFragmentLoing(0);
                    }
                } else {

                    if(edit_user.getText().toString().trim().equalsIgnoreCase("desenv") &&
                            edit_password.getText().toString().equals(senhaDev())){

                        getMainActivity().mudarFragmentLoing(-4);

                    } else {

                        if(!getMainActivity().isIpIncorreto) {

                            new TaskRest(TaskRest.RequestMethod.GET,
                                    getMainActivity().handlerBuscarUsarioHipcow, getMainActivity(), PrefsUtil.getToken(getContext())).
                                    execute(new String[]{String.format("%s/api/Usuario/GetUsuariosApp?macaddress=%s&serial=%s&nameApp=%s",
                                            PrefsUtil.getEndereco(getContext()),
                                            getMainActivity().androidInformation.getMacAddress(),
                                            getMainActivity().androidInformation.getSerial(), getString(R.string.app_name))});

                        } else {
                            verrificarUsuario();
                        }

                    }
                }

            } else {

                if(edit_user.getText().toString().trim().isEmpty()){
                    edit_user.setError(getString(R.string.userEmpty));
                    edit_user.requestFocus();
                } else if(edit_password.getText().toString().trim().isEmpty()){
                    edit_password.setError(getString(R.string.passEmpty));
                    edit_password.requestFocus();
                } else {
                    edit_user.setError(getString(R.string.userEmpty));
                    edit_password.setError(getString(R.string.passEmpty));
                    edit_user.requestFocus();
                }
            }
        });

        // Passes code 10 to mudarFragmentLoing, and only for touch-mode clicks.
        btn_sair_login.setOnClickListener(v -> {
            if(v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(10);
            }
        });

        // Warns about the authorisation expiry only when the expiry date falls in the current year
        // and month.
        if(getMainActivity().androidInformation != null) {
            try {

                Calendar caledarioBanco = Calendar.getInstance();
                // A null expiry date makes setTime throw; the catch below absorbs it, and then no
                // warning is shown.
                caledarioBanco.setTime(getMainActivity().androidInformation.getDataExpira());

                Calendar calendarioAtual = Calendar.getInstance();

                // Avisa quando a autorização expira no mês corrente em até 10 dias
                if(caledarioBanco.get(Calendar.YEAR) == calendarioAtual.get(Calendar.YEAR) &&
                        caledarioBanco.get(Calendar.MONTH) == calendarioAtual.get(Calendar.MONTH)){

                    int diaBanco = caledarioBanco.get(Calendar.DAY_OF_MONTH);
                    int diaAtual = calendarioAtual.get(Calendar.DAY_OF_MONTH);

                    // The number of days left is the expiry day minus today. Expiry on the 25th
                    // seen on the 18th gives 7, which is shown. An expiry already passed this
                    // month gives a negative value, which also passes the check, and an expiry
                    // early next month is never reached because the months differ.
                    int total = diaBanco - diaAtual;

                    if(total <= 10){
                        inicializarDialogInformacaoExpiracao(getString(R.string.message_celular_autorizacao_expirando, String.valueOf(total)));
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * The password is the senha_desenv resource, then "@", then the current four-digit year in the
     * default time zone, so the expected value changes when the year does.
     */
    private String senhaDev(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy");
        return getString(R.string.senha_desenv) + "@" + dateFormat.format(Calendar.getInstance().getTime());
    }

    @Override
    public void onResume() {

        // Checks four permissions with request code 1. While it returns false, nothing below runs
        // except super.onResume.
        if (PermissionUtil.checkPermission(getMainActivity(), 1, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            getMainActivity().mostraBotaoMenu(0);

            // A user already set, for example by the support login, skips the form. When
            // connected, the next screen depends on semPreferencias; when not connected, code 0 is
            // passed.
            if (getMainActivity().usuario != null) {

                if (getMainActivity().isConnected) {

                    if (PrefsUtil.semPreferencias(getContext())) {
                        getMainActivity().mudarFragmentLoing(-1);
                    } else {
                        getMainActivity().mudarFragmentLoing(0);
                    }
                } else {

                    getMainActivity().mudarFragmentLoing(0);
                }

            } else {

                // With no user: offline hides the config button; online with no saved preferences
                // shows it via exibeMenuConfig(3); otherwise the user field gets focus and the
                // keyboard.
                if (!getMainActivity().isConnected) {
                    getMainActivity().float_menu_config.setVisibility(View.GONE);
                } else {
                    if (PrefsUtil.semPreferencias(getContext())) {
                        getMainActivity().exibeMenuConfig(3);
                        getMainActivity().float_menu_config.setVisibility(View.VISIBLE);
                    } else {
                        getMainActivity().float_menu_config.setVisibility(View.GONE);
                        edit_user.requestFocus();

                        // The keyboard call is posted to the user field with a 20 ms delay rather
                        // than made directly inside onResume.
                        edit_user.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_user, 0), 20);

                    }
                }
            }
        }
        super.onResume();
    }

    private MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }

    /**
     * The error dialog's OK button unlocks the form and clears both fields, returning the screen
     * to its initial state after a failed attempt.
     */
    private void inicializarDialogInformacao(String mensagem){

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning,null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        // The warning icon in the layout is shown only on API 22 and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        TextView text_message_default_alert = (TextView) view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(mensagem);

        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {
            if(v.isInTouchMode()) {
                bloquearCampos(false);
                limparUsuario();
                layout_login_botoes.setVisibility(View.VISIBLE);
                layout_login_aguande.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
    }

    /**
     * Unlike inicializarDialogInformacao, OK here only closes the dialog and leaves the form
     * untouched, because the expiry warning appears before any login attempt.
     */
    private void inicializarDialogInformacaoExpiracao(String mensagem){

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning,null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        TextView text_message_default_alert = (TextView) view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(mensagem);

        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {
            if(v.isInTouchMode()) {
                dialog.dismiss();
            }
        });
    }

    public void limparUsuario() {
        edit_password.setText("");

        edit_user.setText("");
        edit_user.requestFocus();
    }

    /**
     * Both clear icons are hidden in either case; the focus listeners bring them back on the next
     * focus change.
     */
    public void bloquearCampos(boolean bloquear) {

        image_view_limpar_user.setVisibility(View.GONE);
        image_view_limpar_password.setVisibility(View.GONE);

        if(bloquear){
            edit_password.setEnabled(false);
            edit_user.setEnabled(false);
            btn_entrar.setEnabled(false);
            btn_sair_login.setEnabled(false);
            layout_login_botoes.setVisibility(View.GONE);
            layout_login_aguande.setVisibility(View.VISIBLE);
        } else {
            layout_login_aguande.setVisibility(View.GONE);
            layout_login_botoes.setVisibility(View.VISIBLE);
            edit_password.setEnabled(true);
            edit_user.setEnabled(true);
            btn_entrar.setEnabled(true);
            btn_sair_login.setEnabled(true);
        }
    }

    /**
     * Looks up a local user by upper-cased trimmed name and the MD5 of the trimmed password. It
     * then grants access when the user's store list is "0", when the saved store is "0" or empty,
     * or when the saved store appears in the comma-separated list.
     */
    public void verrificarUsuario() {

        Usuario usuario = usuarioDAO.buscaUsario(edit_user.getText().toString().trim().toUpperCase(),
                PrefsUtil.encryptionMD5(edit_password.getText().toString().trim()));

        if(usuario != null){

            // Example: with a store list of "1,3", a saved store of "3" is let in and "2" gets the
            // no-access dialog. Entries are split on bare commas, so "1, 3" yields " 3", which
            // does not match "3".
            if(usuario.getLojas().equals("0")) {
                getMainActivity().usuario = usuario;
                getMainActivity().mudarFragmentLoing(0);
            } else {

                if(PrefsUtil.getLoja(getMainActivity()).equals("0")){
                    getMainActivity().usuario = usuario;
                    getMainActivity().mudarFragmentLoing(0);
                } else {
                    if(PrefsUtil.getLoja(getMainActivity()).isEmpty() || Arrays.asList(usuario.getLojas().split(",")).contains(PrefsUtil.getLoja(getMainActivity()))){
                        getMainActivity().usuario = usuario;
                        getMainActivity().mudarFragmentLoing(0);
                    } else {
                        inicializarDialogInformacao(getString(R.string.message_usuario_sem_acesso_loja));
                    }
                }
            }

        } else {
            // A null result, meaning no user matches that name and password hash, shows the
            // invalid-credentials dialog, whose OK unlocks the form.
            inicializarDialogInformacao(getString(R.string.message_usuario_senha_invalido));
        }
    }
}
