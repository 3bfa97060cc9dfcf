/*
 * Adapts a TextView editor-action callback into a call on ConfigServerFragment that also receives
 * the edit field, two layouts and two buttons captured at construction. The constructor stores the
 * six references, and onEditorAction passes five of them before the callback's own arguments.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final /* synthetic */ class ConfigServerEditorActionListener implements TextView.OnEditorActionListener {
    public final /* synthetic */ ConfigServerFragment f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ ConfigServerEditorActionListener(ConfigServerFragment configServerFragment, EditText editText, LinearLayout linearLayout, LinearLayout linearLayout2, Button button, Button button2) {
        this.f$0 = configServerFragment;
        this.f$1 = editText;
        this.f$2 = linearLayout;
        this.f$3 = linearLayout2;
        this.f$4 = button;
        this.f$5 = button2;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The fragment's boolean is returned unchanged, so the fragment alone decides whether this
        // editor action counts as handled.
        return this.f$0._lambda$inicializarDialogAterarCNPJ$35$ConfigServerFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, textView, i, keyEvent);
    }
}
