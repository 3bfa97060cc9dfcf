package br.com.zenrebex.hipcontagem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.zenrebex.hipcontagem.activity.LoadingActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the replacement server on 127.0.0.1, and the app started the way Android
 * starts it (LoadingActivity) against it, run until it settles. It prints the screen reached and
 * saves a picture of it as target/inicio.png. Not part of the test run:
 * mvn -q test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        ApiServer api = Apoio.servidor();
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Dialog[] dialogo = new Dialog[1];
        Apoio.esperar(() -> (dialogo[0] = Apoio.dialogo()) != null || shadowOf(loading).peekNextStartedActivity() != null);
        Activity tela = loading;
        Intent proxima = shadowOf(loading).getNextStartedActivity();
        if (proxima != null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
            Apoio.idle();
            tela = main;
            dialogo[0] = Apoio.dialogo();
            System.out.println("Tela: MainActivity, " + Apoio.tela(main).getClass().getSimpleName());
        } else {
            System.out.println("Tela: LoadingActivity");
        }
        if (dialogo[0] != null) {
            System.out.println("Diálogo: " + Apoio.mensagemDialogo());
        }
        salvar(tela, dialogo[0], new File("target/inicio.png"));
        Apoio.parar(api);
    }

    /** Draws the screen, with the dialog on show in its middle, into a PNG. */
    private static void salvar(Activity tela, Dialog dialogo, File arquivo) throws Exception {
        View raiz = tela.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        raiz.draw(canvas);
        if (dialogo != null) {
            View janela = dialogo.getWindow().getDecorView();
            canvas.translate((raiz.getWidth() - janela.getWidth()) / 2f, (raiz.getHeight() - janela.getHeight()) / 2f);
            janela.draw(canvas);
        }
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("Imagem: " + arquivo.getAbsolutePath());
    }
}
