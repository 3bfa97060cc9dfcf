/*
 * Builds the main menu screen and controls which of its features the logged-in user may open.
 * onCreateView picks a layout by the tablet flag or screen density, finds eight image buttons and
 * gives each one a fixed code for MainActivity.mudarFragmentLoing. On every resume, onResume
 * either sends the user away with -1 or lets liberarButton enable or disable buttons from the
 * user's permissions and MainActivity.isIpIncorreto. State is shared through MainActivity fields:
 * usuario, isIpIncorreto, density and float_config. onCreateView must run before liberarButton,
 * because liberarButton uses the button fields it fills.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

public class MenuFragment extends Fragment {

    /**
     * Set only in onCreateView; liberarButton reads them afterwards and so depends on that order.
     */
    private ImageButton btn_pre_contagem, btn_balanco, btn_separacao_dav,
            btn_recebimento_mercadoria, btn_auditoria_gondula,
            btn_pesquisar_preco, btn_coleta_dados, btn_separacao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Tablets, and phones with density at or above DENSITY_XXHIGH (480), get fragment_menu,
        // while a phone at 320 gets fragment_menu_small. Both layouts need all eight button ids,
        // or findViewById returns null and the setOnClickListener calls below throw.
        if (getResources().getBoolean(R.bool.isTablet)) {
            view = inflater.inflate(R.layout.fragment_menu, container, false);
        } else if (getMainActivity().density >= DisplayMetrics.DENSITY_XXHIGH) {
            view = inflater.inflate(R.layout.fragment_menu, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_menu_small, container, false);
        }
        // ADJUST_PAN makes the window pan rather than resize when the soft keyboard appears.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        btn_balanco = view.findViewById(R.id.btn_balanco);
        btn_recebimento_mercadoria = view.findViewById(R.id.btn_recebimento_mercadoria);
        btn_auditoria_gondula = view.findViewById(R.id.btn_auditoria_gondula);
        btn_pesquisar_preco = view.findViewById(R.id.btn_pesquisar_preco);
        btn_pre_contagem = view.findViewById(R.id.btn_pre_contagem);
        btn_coleta_dados = view.findViewById(R.id.btn_coleta_dados);
        btn_separacao = view.findViewById(R.id.btn_separacao);
        btn_separacao_dav = view.findViewById(R.id.btn_separacao_dav);
        // Every handler below acts only when the view is in touch mode, so a click from a keyboard
        // or trackball does nothing. The codes are 1 pre-count, 2 balance, 3 receiving, 5 shelf
        // audit, 6 data collection, 7 price search, 8 separation and 9 DAV separation.
        btn_pre_contagem.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(1);
            }
        });
        btn_balanco.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(2);
            }
        });
        btn_recebimento_mercadoria.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(3);
            }
        });
        btn_auditoria_gondula.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(5);
            }
        });
        btn_coleta_dados.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(6);
            }
        });
        btn_pesquisar_preco.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(7);
            }
        });
        btn_separacao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(8);
            }
        });
        btn_separacao_dav.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                getMainActivity().mudarFragmentLoing(9);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // With no user, no button is touched and the layout defaults stay. With no preferences saved
        // the screen always switches with -1, whatever isIpIncorreto says.
        if (getMainActivity().usuario != null) {
            // The two branches differ only in the flag they pass to liberarButton, which is the
            // negation of isIpIncorreto.
            if (!getMainActivity().isIpIncorreto) {
                if (PrefsUtil.semPreferencias(getContext())) {
                    getMainActivity().mudarFragmentLoing(-1);
                } else {
                    liberarButton(true);
                }
            } else {
                if (PrefsUtil.semPreferencias(getContext())) {
                    getMainActivity().mudarFragmentLoing(-1);
                } else {
                    liberarButton(false);
                }
            }
        }
        // Runs even when there is no user: mode 1 when the IP is accepted, 4 otherwise.
        if (!getMainActivity().isIpIncorreto) {
            getMainActivity().exibeMenuConfig(1);
        } else {
            getMainActivity().exibeMenuConfig(4);
        }
        // The parent's onResume is called only after the menu state has been set.
        super.onResume();
    }

    /**
     * Needs usuario to be non-null, which onResume checks before calling. isConected affects only
     * the shelf audit button.
     */
    private void liberarButton(boolean isConected) {
        // liberar acesso remoto para auditoria de prateleira
        if (getMainActivity().usuario.isAuditoriaGondola()) {
            if (isConected && !getMainActivity().isIpIncorreto) {
                btn_auditoria_gondula.setBackgroundResource(R.drawable.btn_audi_gondola);
                btn_auditoria_gondula.setEnabled(true);
            } else {
                btn_auditoria_gondula.setBackgroundResource(R.drawable.btn_auditoria_gondola_offline);
                btn_auditoria_gondula.setEnabled(false);
            }
        } else {
            btn_auditoria_gondula.setEnabled(false);
        }
        // liberar acesso para o Balanco no aparelho
        if (getMainActivity().usuario.isBalanco()) {
            btn_pre_contagem.setBackgroundResource(R.drawable.btn_precontagem);
            btn_balanco.setBackgroundResource(R.drawable.btn_balanco);
            btn_balanco.setEnabled(true);
            btn_pre_contagem.setEnabled(true);
        } else {
            btn_balanco.setEnabled(false);
            btn_pre_contagem.setEnabled(false);
        }
        // liberar acesso para Pedidos
        if (getMainActivity().usuario.isPedidos()) {
            btn_recebimento_mercadoria.setBackgroundResource(R.drawable.btn_recebe_mercadoria);
            btn_recebimento_mercadoria.setEnabled(true);
        } else {
            btn_recebimento_mercadoria.setEnabled(false);
        }
        // liberar acesso para Pesquisa de preço
        if (getMainActivity().usuario.isPesquisaPreco()) {
            btn_pesquisar_preco.setBackgroundResource(R.drawable.btn_pesquisa_preco);
            btn_pesquisar_preco.setEnabled(true);
        } else {
            btn_pesquisar_preco.setEnabled(false);
        }
        // liberar acesso para Expedicao DAV
        btn_separacao_dav.setBackgroundResource(R.drawable.expedicao_dav);
        btn_separacao_dav.setEnabled(true);
        btn_separacao.setBackgroundResource(R.drawable.btn_expedicao);
        btn_separacao.setEnabled(true);
        // liberar ou bloquear botao config
        if (getMainActivity().usuario.isConfig()) {
            getMainActivity().float_config.setEnabled(true);
        } else {
            getMainActivity().float_config.setEnabled(false);
        }
        // Liberar Coleta dos Dados
        btn_coleta_dados.setBackgroundResource(R.drawable.btn_coleta_dados);
        btn_coleta_dados.setEnabled(true);
        // This repeats the choice made in onResume from the same flag, so both calls pick the same
        // mode.
        if (!getMainActivity().isIpIncorreto) {
            getMainActivity().exibeMenuConfig(1);
        } else {
            getMainActivity().exibeMenuConfig(4);
        }
    }

    /**
     * Callers need the fragment attached to a MainActivity; detached, getActivity returns null and
     * the member access that follows throws.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
