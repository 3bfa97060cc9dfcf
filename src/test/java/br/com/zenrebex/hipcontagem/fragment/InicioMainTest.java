/*
 * Drives MainActivity under Robolectric through the server settings, login, the menu and the
 * drawer, each test against a new ApiServer that iniciar obtains and parar hands back to Apoio.
 * Tests set preferences through PrefsUtil and users through UsuarioDAO, act on the shown
 * fragment's widgets, then check which fragment tela reports and which errors or dialogs appear.
 * entrar is the shared login step, and configurado saves store settings so that the activity opens
 * on login rather than on settings. Order matters: settings are saved before the activity opens,
 * and in the offline test the server is stopped only after the activity is built.
 */
package br.com.zenrebex.hipcontagem.fragment;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.UsuarioDAO;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Settings, login and menu, behind the licence check (MainActivity opened as LoadingActivity
 * opens it after a token), against the replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioMainTest {

    /**
     * Replaced in each iniciar and given to Apoio.parar after each test.
     */
    private ApiServer api;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    /**
     * The caller must already have the login fragment on screen, because the fields are looked up
     * in tela(main)'s view; on any other fragment findViewById gives null and setText throws.
     */
    private static void entrar(MainActivity main, String usuario, String senha) {
        View login = tela(main).getView();
        ((EditText) login.findViewById(R.id.edit_user)).setText(usuario);
        ((EditText) login.findViewById(R.id.edit_password)).setText(senha);
        clicar(login.findViewById(R.id.btn_entrar));
    }

    /** The settings as saved once: store 1, on the replacement server. */
    private static void configurado() {
        // With this saved, the tests find the login form as soon as the activity opens, and the
        // support login reaches the menu instead of the settings screen.
        PrefsUtil.saveLoja(app(), 1, 1);
    }

    @Test
    public void settingsTestTheTypedAddressAndAreReadBackByTheNextStart() {
        // The address Apoio set for the replacement server is kept before it is blanked, and the
        // blank address makes the activity open on the settings screen.
        String endereco = PrefsUtil.getEndereco(app());
        PrefsUtil.saveEndereco(app(), "");
        MainActivity main = Apoio.abrirMainLicenciada();
        assertTrue(tela(main) instanceof ConfigServerFragment);

        View config = tela(main).getView();
        ((EditText) config.findViewById(R.id.edit_endereco)).setText(endereco.replace("http://", ""));
        clicar(config.findViewById(R.id.btn_ok));
        Spinner lojas = config.findViewById(R.id.spinner_lojas);
        // After the first OK the settings screen stays up and its store list fills, so the test
        // waits for three entries before reading the saved address.
        esperar(() -> lojas.getCount() == 3);
        assertEquals(endereco, PrefsUtil.getEndereco(app()));

        // Position 2 is saved as store "2", and a second OK moves on to login.
        lojas.setSelection(2);
        clicar(config.findViewById(R.id.btn_ok));
        assertTrue(tela(main) instanceof LoginFragment);
        assertEquals("2", PrefsUtil.getLoja(app()));

        // A second activity reads the settings back: mudarFragmentLoing(-1) shows settings, whose
        // field must hold the address without its prefix and whose refilled spinner must select
        // position 2 again.
        MainActivity proxima = Apoio.abrirMainLicenciada();
        proxima.mudarFragmentLoing(-1);
        Apoio.idle();
        View releitura = tela(proxima).getView();
        assertEquals(endereco.replace("http://", ""), ((EditText) releitura.findViewById(R.id.edit_endereco)).getText().toString());
        Spinner relidas = releitura.findViewById(R.id.spinner_lojas);
        esperar(() -> relidas.getCount() == 3);
        assertEquals(2, relidas.getSelectedItemPosition());
    }

    @Test
    public void supportPasswordOpensTheCnpjChange() {
        MainActivity main = Apoio.abrirMainLicenciada();
        // The support user logs in with the day's password from geraSenhaDia, and with no store
        // settings saved this lands on the settings screen.
        entrar(main, "zenrebex", main.geraSenhaDia());
        assertTrue(tela(main) instanceof ConfigServerFragment);
        View config = tela(main).getView();
        esperar(() -> ((Spinner) config.findViewById(R.id.spinner_lojas)).getCount() == 3);

        // A long press on the cloud option opens a dialog that asks for a password.
        config.findViewById(R.id.rb_cloud).performLongClick();
        Dialog dialog = Apoio.dialogo();
        ((EditText) dialog.findViewById(R.id.edit_default_answer)).setText("12");
        clicar(dialog.findViewById(R.id.btn_sim));
        assertEquals(app().getString(R.string.message_senha_invalido), ((EditText) dialog.findViewById(R.id.edit_default_answer)).getError());

        ((EditText) dialog.findViewById(R.id.edit_default_answer)).setText(main.geraSenhaDia());
        clicar(dialog.findViewById(R.id.btn_sim));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_edit_default_answer_token).getVisibility());
        ((EditText) dialog.findViewById(R.id.edit_default_answer_token)).setText("11222333000262");
        clicar(dialog.findViewById(R.id.btn_sim));

        // The dialog awaited here must show the store name; confirming it brings the success
        // message with "1001", and afterwards androidInformation holds the new CNPJ.
        Dialog confirmacao = esperarDialogo("Supermercado Zenrebex Filial Centro");
        clicar(confirmacao.findViewById(R.id.btn_sim));
        esperarDialogo(app().getString(R.string.message_cadastro_sucesso, "1001"));
        assertEquals("11222333000262", main.androidInformation.getCnpjLoja());
    }

    @Test
    public void aServerUserLogsInAndReachesTheMenu() {
        configurado();
        MainActivity main = Apoio.abrirMainLicenciada();

        // The user is typed in lower case and comes back as ADMIN, and after a server login the
        // users are stored on the device, so existeUsuario becomes true.
        entrar(main, "admin", "1234");
        esperar(() -> tela(main) instanceof MenuFragment);
        assertEquals("ADMIN", main.usuario.getUsername());
        assertTrue(new UsuarioDAO(app()).existeUsuario());
    }

    @Test
    public void loginRefusals() {
        configurado();
        MainActivity main = Apoio.abrirMainLicenciada();
        View login = tela(main).getView();

        clicar(login.findViewById(R.id.btn_entrar));
        assertEquals(app().getString(R.string.userEmpty), ((EditText) login.findViewById(R.id.edit_user)).getError());

        // A wrong password keeps the login screen, and its dialog is dismissed so that the next
        // attempt's dialog can be awaited on its own.
        entrar(main, "admin", "errada");
        esperarDialogo(app().getString(R.string.message_usuario_senha_invalido));
        assertTrue(tela(main) instanceof LoginFragment);
        Apoio.dialogo().dismiss();

        // JOAO works for store 2 only.
        entrar(main, "joao", "5678");
        esperarDialogo(app().getString(R.string.message_usuario_sem_acesso_loja));
    }

    @Test
    public void offlineAUserSavedOnTheDeviceLogsIn() {
        configurado();
        // The password is stored as PrefsUtil.encryptionMD5 gives it, the same form the test types
        // in plain text at login.
        Usuario maria = new Usuario("MARIA", "1", false, true, true, false, false, true);
        maria.setPass(PrefsUtil.encryptionMD5("4321"));
        new UsuarioDAO(app()).inserirUsuario(Collections.singletonList(maria));
        // The activity is built directly with isOk false and ipIncorreto true, and the server is
        // stopped afterwards, so this login can only succeed from the user saved on the device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("isOk", false).putExtra("ipIncorreto", true)).setup().get();
        api.stop();

        entrar(main, "maria", "4321");
        assertTrue(tela(main) instanceof MenuFragment);
    }

    @Test
    public void supportLoginReachesTheMenu() {
        configurado();
        MainActivity main = Apoio.abrirMainLicenciada();
        // With the settings saved, the same support password goes straight to the menu, and the
        // user is flagged as a support user.
        entrar(main, "zenrebex", main.geraSenhaDia());
        assertTrue(tela(main) instanceof MenuFragment);
        assertTrue(main.usuario.isUsuarioZenrebex());
    }

    @Test
    public void menuButtonsFollowTheUsersPermissions() {
        configurado();
        MainActivity main = Apoio.abrirMainLicenciada();
        // The enabled state of each menu button and of float_config follows the permissions that
        // come with maria's login.
        entrar(main, "maria", "4321");
        esperar(() -> tela(main) instanceof MenuFragment);

        View menu = tela(main).getView();
        assertTrue(menu.findViewById(R.id.btn_balanco).isEnabled());
        assertTrue(menu.findViewById(R.id.btn_recebimento_mercadoria).isEnabled());
        assertFalse(menu.findViewById(R.id.btn_pesquisar_preco).isEnabled());
        assertFalse(menu.findViewById(R.id.btn_auditoria_gondula).isEnabled());
        assertFalse(main.float_config.isEnabled());
    }

    @Test
    public void theBackKeyLeavesAScreenForTheMenuOrTheLogin() {
        MainActivity main = Apoio.abrirMainLicenciada();
        // Back from the settings screen, reached here without any login, returns to login.
        main.mudarFragmentLoing(-1);
        Apoio.idle();
        main.onBackPressed();
        Apoio.idle();
        assertTrue(tela(main) instanceof LoginFragment);

        // The settings are saved only after the activity opened, and the login still reaches the
        // menu.
        configurado();
        entrar(main, "admin", "1234");
        esperar(() -> tela(main) instanceof MenuFragment);
        // Once a user is logged in, back from a drawer screen returns to the menu and not to
        // login.
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_produtos));
        Apoio.idle();
        main.onBackPressed();
        Apoio.idle();
        assertTrue(tela(main) instanceof MenuFragment);
    }

    @Test
    public void drawerItemsLeadToTheirScreens() {
        configurado();
        MainActivity main = Apoio.abrirMainLicenciada();
        entrar(main, "admin", "1234");
        esperar(() -> tela(main) instanceof MenuFragment);

        assertNotNull(main.menu.findItem(R.id.nav_menu));
        // The settings item opens the settings screen, and nav_sair then returns to login.
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_configuracao));
        Apoio.idle();
        assertTrue(tela(main) instanceof ConfigServerFragment);
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_sair));
        Apoio.idle();
        assertTrue(tela(main) instanceof LoginFragment);
    }
}
