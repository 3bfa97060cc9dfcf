/*
 * Drives the developer screen along the path a user takes. MainActivity opens in the state it has
 * when the licence check did not pass, the developer login is typed, and the intent that login
 * started is built into a ConfigDesenvActivity. Each test first puts a store or settings in place,
 * then presses one button of the screen and checks the exported file, the saved settings or the
 * stores left.
 */
package br.com.zenrebex.hipcontagem.activity;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

/**
 * The developer screen, reached from the login with the developer user.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDesenvActivityTest {

    private ConfigDesenvActivity abrir() {
        Apoio.prepararAparelho();
        // The extras isOk false and ipIncorreto true open MainActivity as after a failed check;
        // the user and password fields are then read from the fragment in its content frame.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("isOk", false).putExtra("ipIncorreto", true)).setup().get();
        View login = Apoio.tela(main).getView();
        ((EditText) login.findViewById(R.id.edit_user)).setText("desenv");
        ((EditText) login.findViewById(R.id.edit_password)).setText("DEV_PASSWORD_PLACEHOLDER@" + Calendar.getInstance().get(Calendar.YEAR));
        clicar(login.findViewById(R.id.btn_entrar));
        // The login does not show the developer screen by itself here: the started intent is taken
        // from the shadow, and must name ConfigDesenvActivity before it is built.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigDesenvActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigDesenvActivity.class, intent).setup().get();
    }

    @Test
    public void exportsTheDatabase() {
        // A stored row makes sure the database file exists and has content before it is exported.
        new LojaDAO(app()).inserirLoja(Collections.singletonList(new Loja(1, "Matriz", false)));
        ConfigDesenvActivity desenv = abrir();

        clicar(desenv.findViewById(R.id.btn_exporta_banco));

        esperarDialogo("Banco Exportado com sucesso");
        // The export writes hipcontagem.db into the app's external files folder; a length above
        // zero shows that bytes reached it.
        assertTrue(new File(app().getExternalFilesDir(null), "hipcontagem.db").length() > 0);
    }

    @Test
    public void clearsTheAddressAndResetsTheSettings() {
        PrefsUtil.saveEndereco(app(), "http://127.0.0.1:1");
        PrefsUtil.saveLoja(app(), 1, 1);
        ConfigDesenvActivity desenv = abrir();

        clicar(desenv.findViewById(R.id.btn_limpar_ip));
        assertEquals("", PrefsUtil.getEndereco(app()));
        // The store saved above is still there, so clearing only the address does not leave the
        // settings empty.
        assertFalse(PrefsUtil.semPreferencias(app()));

        clicar(desenv.findViewById(R.id.btn_zerar_parametros));
        assertTrue(PrefsUtil.semPreferencias(app()));
    }

    @Test
    public void deletesTheDatabaseOnlyAfterTheTypedConfirmation() {
        LojaDAO lojaDAO = new LojaDAO(app());
        lojaDAO.inserirLoja(Collections.singletonList(new Loja(1, "Matriz", false)));
        ConfigDesenvActivity desenv = abrir();

        clicar(desenv.findViewById(R.id.btn_deletarbanco));
        Dialog dialog = Apoio.dialogo();
        ((EditText) dialog.findViewById(R.id.edit_default_answer)).setText("nao");
        clicar(dialog.findViewById(R.id.btn_sim));
        assertTrue(lojaDAO.existesLoja());

        ((EditText) dialog.findViewById(R.id.edit_default_answer)).setText("sim");
        clicar(dialog.findViewById(R.id.btn_sim));
        assertFalse(lojaDAO.existesLoja());
    }
}
