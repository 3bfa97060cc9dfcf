/*
 * Lets the user pick a date, a date mode and a stock option, request the changed-price products
 * from the REST endpoint, and then review them in two tabs, not audited and audited, with a text
 * search and a department/section filter panel. The lists are read from the activity's
 * produtoAlterado; mostraProduto is the central redraw that splits that list into the two tab
 * lists, or defers to filtraLista while a department filter is active, and then picks the adapter.
 * Swiping a not-audited row marks it audited in the activity's list, a right swipe also posts a
 * label request, and alterarFiltro then lowers the department and section counts before the screen
 * is redrawn. The field postion records which of three panels (search form, list, filter card)
 * onResume shows. The flags isFiltro, isFiltroDepartamento and isFiltroDepartamentoClear decide
 * which list the recycler gets and whether filtraLista does anything.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola;

import android.app.DatePickerDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.ListFilterAdapter;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterProdutoPrecoAlterado;
import br.com.zenrebex.hipcontagem.model.Departamento;
import br.com.zenrebex.hipcontagem.model.ProdutoAuditado;
import br.com.zenrebex.hipcontagem.model.ProdutoGondola;
import br.com.zenrebex.hipcontagem.model.Secao;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.android.material.transformation.TransformationChildCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Screen for auditing changed prices; all product data lives in the host MainActivity, and this
 * class only holds derived views of it.
 */
public class PrecoAlteradoFragment extends Fragment {

    /**
     * Panel to restore in onResume: 2 is the filter card (set by the filter icon), 1 is the
     * product list (set by fecharFiltro), anything else is the search form (voltar sets 0).
     */
    public int postion = 0;
    private Button btn_data;
    private TextView text_data;
    private ImageView image_view_filter;
    /**
     * mes is zero-based, as Calendar and DatePicker give it, so every place that prints it adds 1;
     * for example, mes 2 prints as 03.
     */
    private int dia, mes, ano;
    /**
     * True while a text search is active; mostraProduto then shows produtosAlteradosFiltardos
     * instead of the tab's own list.
     */
    private boolean isFiltro = false;
    /**
     * True when rb_somente is checked, false for rb_apartir; sent as parametroData in the GET and
     * used to pick the label of the date header.
     */
    private boolean somente = true;
    /**
     * Set when a row is swiped during a text search, so the next mostraProduto re-runs
     * filtrarProduto once against the rebuilt lists and the swiped row drops out of the results.
     */
    private boolean produtoAuditado = false;
    /**
     * While true, mostraProduto calls filtraLista instead of splitting the whole list, so the
     * department selection keeps narrowing the not-audited tab.
     */
    private boolean isFiltroDepartamento = false;
    /**
     * Set by limparFiltro, or when a filter matches nothing; it makes filtraLista a no-op, and
     * fecharFiltro clears it and redraws from the unfiltered list.
     */
    private boolean isFiltroDepartamentoClear = false;
    private EditText edit_descricao;
    private RecyclerView recyclerview_produto;
    private RVAdapterProdutoPrecoAlterado adapterProduto;
    /**
     * Text-search matches, drawn from whichever tab list is current; entries are the same objects
     * as in the activity's list.
     */
    private final List<ProdutoGondola> produtosAlteradosFiltardos = new ArrayList<>();
    /**
     * Products whose audited flag is set; rebuilt from the activity's list in both mostraProduto
     * and filtraLista.
     */
    private final List<ProdutoGondola> produtosAlteradosAuditados = new ArrayList<>();
    /**
     * Products not yet audited, or only those matching the department filter while one is applied.
     */
    private final List<ProdutoGondola> produtosAlteradosNaoAuditados = new ArrayList<>();
    private ExpandableListView expandableListView;
    private LinearLayout layout_pesquisa_produto_alterado, layout_lista_produto_alterado,
            layout_recycler_vazio;
    private TextView texte_recycler_vazio;
    private RadioGroup rg_produto;
    private CheckBox chk_produto_sem_estoque;
    private TransformationChildCard transformation_child_card;
    private RadioButton rb_produto_auditado,rb_produto_nao_auditado,rb_somente;
    private ImageView image_view_limpar_descricao;
    /**
     * Reused by onChildDraw for both the swipe background and its label, so its colour is set
     * again before each draw.
     */
    private final Paint p = new Paint();

    /**
     * Rows can be swiped left or right but not dragged; the drag flags are 0.
     */
    private final ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is not supported, so a drag never moves an item.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            ProdutoGondola produtoGondola = null;
            if (i == ItemTouchHelper.RIGHT) {

                if (isFiltro) {
                    produtoAuditado = true;
                    // indexOf finds the row's product in the activity's list, so the audited flag
                    // is set on that master entry, which mostraProduto reads when it re-splits the
                    // tabs.
                    getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosFiltardos.get(viewHolder.getAdapterPosition()))).setProdutoAuditado(true);
                    produtoGondola = getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosFiltardos.get(viewHolder.getAdapterPosition())));
                } else {
                    getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosNaoAuditados.get(viewHolder.getAdapterPosition()))).setProdutoAuditado(true);
                    produtoGondola = getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosNaoAuditados.get(viewHolder.getAdapterPosition())));
                }

                // POSTs a ProdutoAuditado, built from the store code, PLU, label quantity and
                // label code, to EmiteEtiqueta with the device MAC and serial in the query; the
                // reply goes to the activity's handlerEnviarAuditoriaGondola.
                new TaskRest(TaskRest.RequestMethod.POST, getMainActivity().handlerEnviarAuditoriaGondola, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                        .execute(PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/EmiteEtiqueta?macaddress=%s&serial=%s",getMainActivity().androidInformation.getMacAddress(),getMainActivity().androidInformation.getSerial()), new JsonParser(ProdutoAuditado.class).fromObject(new ProdutoAuditado(getMainActivity().loja.getCod(), produtoGondola.getCodigoPlu(), produtoGondola.getQuantidadeEtiquetas(),produtoGondola.getCodigoEtiqueta())));
            }
            if (i == ItemTouchHelper.LEFT) {

                if (isFiltro) {
                    produtoAuditado = true;
                    getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosFiltardos.get(viewHolder.getAdapterPosition()))).setProdutoAuditado(true);
                    produtoGondola = getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosFiltardos.get(viewHolder.getAdapterPosition())));
                } else {
                    getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosNaoAuditados.get(viewHolder.getAdapterPosition()))).setProdutoAuditado(true);
                    produtoGondola = getMainActivity().produtoAlterado.getProdutoAlterado().get(getMainActivity().produtoAlterado.getProdutoAlterado().indexOf(produtosAlteradosNaoAuditados.get(viewHolder.getAdapterPosition())));
                }
            }
            // Counts are adjusted before the redraw, so the filter list built in mostraProduto
            // already reflects the audited product.
            alterarFiltro(produtoGondola);
            mostraProduto();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping is off on the audited tab, so rows already audited cannot be swiped again
            // even though the helper stays attached.
            if (rb_produto_nao_auditado.isChecked()){
                return true;
            }
            return false;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            // Draws only during a swipe. dX > 0 is a right swipe: the gray band starts at the
            // row's left edge and the label is drawn 200 px in from the left. Otherwise the band
            // runs from right + dX to the right edge and the label is drawn 200 px in from the
            // right. The text baseline is the row's vertical middle plus 10 px; a row from 100 to
            // 300 gives 100 + 100 + 10 = 210.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if (dX > 0) {
                    // Context.getColor needs API 23; older devices use the literal RGB values
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        p.setColor(getMainActivity().getColor(R.color.cinza_medium));
                    } else {
                        p.setColor(Color.rgb(219, 219, 219));
                    }
                    RectF background = new RectF(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), dX, viewHolder.itemView.getBottom());
                    c.drawRect(background, p);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        p.setColor(getMainActivity().getColor(R.color.labelDefault));
                    } else {
                        p.setColor(Color.rgb(0, 0, 0));
                    }
                    p.setTextSize(50);
                    c.drawText(getString(R.string.lbl_etiqueta), viewHolder.itemView.getLeft() + 200, viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.0F) + 10, p);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        p.setColor(getMainActivity().getColor(R.color.cinza_medium));
                    } else {
                        p.setColor(Color.rgb(219, 219, 219));
                    }
                    RectF background = new RectF(viewHolder.itemView.getRight() + dX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
                    c.drawRect(background, p);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        p.setColor(getMainActivity().getColor(R.color.labelDefault));
                    } else {
                        p.setColor(Color.rgb(0, 0, 0));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        p.setColor(getMainActivity().getColor(R.color.labelDefault));
                    } else {
                        p.setColor(Color.rgb(0, 0, 0));
                    }
                    p.setTextSize(50);
                    c.drawText(getString(R.string.lbl_auditar), viewHolder.itemView.getRight() - 200, viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.0F) + 10, p);
                }
            }
            // The default implementation moves the row by dX, so the row slides away over the
            // background drawn above.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    /**
     * Attached to the recycler only in mostraProduto, and only on the not-audited tab.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);

    /**
     * Keeps the chosen date and writes it into the button as dd/MM/yyyy, the format converterData
     * parses when the GET is built.
     */
    private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            dia = day;
            mes = month;
            ano = year;

            btn_data.setText(String.format("%02d/%02d/%04d", dia, mes + 1, ano));
        }

    };

    /**
     * Only wires views and listeners; no products are fetched until btn_mostrar is touched, and
     * what becomes visible is decided in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preco_alterado, container, false);

        getMainActivity().mostraBotaoMenu(0);
        layout_pesquisa_produto_alterado = view.findViewById(R.id.layout_pesquisa_produto_alterado);
        layout_lista_produto_alterado = view.findViewById(R.id.layout_lista_produto_alterado);
        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);

        edit_descricao = view.findViewById(R.id.edit_descricao);
        image_view_limpar_descricao = view.findViewById(R.id.image_view_limpar_descricao);
        chk_produto_sem_estoque = view.findViewById(R.id.chk_produto_sem_estoque);
        btn_data = view.findViewById(R.id.btn_data);
        Button btn_mostrar = view.findViewById(R.id.btn_mostrar);
        recyclerview_produto = view.findViewById(R.id.recyclerview_produto);
        RadioGroup rg_produto_alterado = view.findViewById(R.id.rg_produto_alterado);
        texte_recycler_vazio = view.findViewById(R.id.texte_recycler_vazio);
        recyclerview_produto.setLayoutManager(new LinearLayoutManager(getMainActivity()));

        text_data = view.findViewById(R.id.text_data);
        rg_produto = view.findViewById(R.id.rg_produto);

        rb_produto_nao_auditado = view.findViewById(R.id.rb_produto_nao_auditado);
        rb_produto_auditado = view.findViewById(R.id.rb_produto_auditado);
        rb_somente = view.findViewById(R.id.rb_somente);

        // Only records the date mode; it takes effect in the next GET and in the header text.
        rg_produto_alterado.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_apartir:
                    somente = false;
                    break;
                case R.id.rb_somente:
                    somente = true;
                    break;
            }
        });

        // Clearing the search text fires the TextWatcher, which resets isFiltro and redraws; the
        // explicit mostraProduto then redraws again for the newly checked tab.
        rg_produto.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_produto_nao_auditado:
                case R.id.rb_produto_auditado:
                    edit_descricao.setText("");
                    mostraProduto();
                    break;
            }
        });

        // setupDateButton must run here because it creates the datePicker that this click handler
        // shows.
        btn_data.setOnClickListener(this::setDataLituraOnClick);
        setupDateButton();

        image_view_limpar_descricao.setOnClickListener(view1 -> edit_descricao.setText(""));

        // The clear icon is shown only while the search box has focus, and the TextWatcher shows
        // it again while typing.
        edit_descricao.setOnFocusChangeListener((view12, b) -> {
            if (b) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_descricao.setVisibility(View.GONE);
            }
        });

        edit_descricao.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trimmed query of 3 or more characters filters the list, provided it has been
                // loaded; shorter input turns the search off. For example, "ar" shows the whole
                // tab and "arr" filters it. An empty box also hides the clear icon, and the screen
                // is redrawn in every case.
                if (editable.toString().trim().length() >= 3 && getMainActivity().produtoAlterado.getProdutoAlterado() != null) {
                    filtrarProduto();
                } else if (editable.toString().trim().length() < 3) {
                    isFiltro = false;
                }

                if (editable.toString().trim().length() == 0) {
                    image_view_limpar_descricao.setVisibility(View.GONE);
                    isFiltro = false;
                }
                mostraProduto();
            }
        });

        // 28 is the hardware scan code of the Enter key
        edit_descricao.setOnEditorActionListener((textView, i, keyEvent) -> {
            // The search key or Enter filters with no minimum length, so a 1-character query
            // applies here even though typing it does not.
            if (i == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                filtrarProduto();
                mostraProduto();
                return true;
            }
            return false;
        });

        btn_mostrar.setOnClickListener(view13 -> {

            // The click is handled only in touch mode; the other buttons here use the same check.
            if (view13.isInTouchMode()) {
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                // Shows the loading indicator, then GETs the changed prices for the store, with
                // the button's date converted to yyyy-MM-dd, the somente mode, the stock checkbox,
                // and the device MAC and serial; the reply goes to the activity's
                // handlerBuscarProdutoAlterado.
                new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerBuscarProdutoAlterado, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                        .execute(String.format("%s/api/AuditoriaGondola/GetPrecosAlterados?loja=%s&data=%s&parametroData=%s&produtoSemEstoque=%s&macaddress=%s&serial=%s", PrefsUtil.getEndereco(getMainActivity()), getMainActivity().loja.getCod(), converterData(btn_data.getText().toString().trim()), somente, chk_produto_sem_estoque.isChecked(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
            }
        });

        image_view_filter = view.findViewById(R.id.image_view_filter);
        expandableListView = view.findViewById(R.id.expanded_listview);
        transformation_child_card = view.findViewById(R.id.transformation_child_card);

        View btn_close_filter = view.findViewById(R.id.btn_close_filter);
        TextView text_limpar_filtro = view.findViewById(R.id.text_limpar_filtor);
        View btn_confirmar = view.findViewById(R.id.btn_confirmar);

        // Opens the filter card: postion 2 lets onResume restore it, the search text is cleared,
        // the keyboard is hidden, and both the list and the search panels are hidden.
        image_view_filter.setOnClickListener(view14 -> {
            postion = 2;
            edit_descricao.setText("");
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_descricao.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            layout_lista_produto_alterado.setVisibility(View.GONE);
            layout_pesquisa_produto_alterado.setVisibility(View.GONE);
            transformation_child_card.setVisibility(View.VISIBLE);
            image_view_filter.setVisibility(View.GONE);
        });

        // Closing without confirming first reverts any ticks that were never applied, then shows
        // the list again.
        btn_close_filter.setOnClickListener(view15 -> {

            if (view15.isInTouchMode()) {
                limparFiltroNaoAplicado();
                fecharFiltro();
            }
        });

        // Clears every department and section selection; the list is reset only when the card is
        // closed, through isFiltroDepartamentoClear.
        text_limpar_filtro.setOnClickListener(view16 -> {
            if (view16.isInTouchMode()) {
                limparFiltro();
            }
        });

        // Applies the selection to the not-audited list before closing, so fecharFiltro shows the
        // filtered result.
        btn_confirmar.setOnClickListener(view17 -> {
            if (view17.isInTouchMode()) {
                filtraLista();
                fecharFiltro();
            }
        });

        return view;
    }

    /**
     * Restores the panel given by postion. For the list panel it rebuilds the date header from
     * somente, dia, mes + 1 and ano, then redraws the products. Any other value shows the search
     * form.
     */
    @Override
    public void onResume() {

        if (postion == 2) {
            layout_lista_produto_alterado.setVisibility(View.GONE);
            layout_pesquisa_produto_alterado.setVisibility(View.GONE);
            transformation_child_card.setVisibility(View.VISIBLE);
            image_view_filter.setVisibility(View.GONE);
        } else if (postion == 1) {

            layout_pesquisa_produto_alterado.setVisibility(View.GONE);
            layout_lista_produto_alterado.setVisibility(View.VISIBLE);

            text_data.setText(String.format("%s  %02d/%02d/%04d", getString(somente ? R.string.lbl_rb_somente : R.string.lbl_rb_apartir), dia, mes + 1, ano));

            transformation_child_card.setVisibility(View.GONE);
            image_view_filter.setVisibility(View.VISIBLE);
            mostraProduto();
        } else {
            layout_lista_produto_alterado.setVisibility(View.GONE);
            layout_pesquisa_produto_alterado.setVisibility(View.VISIBLE);
        }

        // The activity's floating config menu is hidden on every resume of this screen.
        getMainActivity().float_menu_config.setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * Parses dd/MM/yyyy and rewrites it as yyyy-MM-dd for the query. If parsing fails, or returns
     * null and requireNonNull throws, the stack trace is printed and null is returned.
     */
    private String converterData(String data) {
        try {

            String format = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date datePattern = simpleDateFormat.parse(data);
            return sdf.format(Objects.requireNonNull(datePattern));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds produtosAlteradosFiltardos from the list of the checked tab. The query is trimmed
     * and upper-cased, but descriptions are compared as they are, so a description matches only if
     * it contains the upper-case query. isFiltro becomes true even with no matches, so
     * mostraProduto shows the not-found message.
     */
    private void filtrarProduto() {
        produtosAlteradosFiltardos.clear();

        if (rb_produto_nao_auditado.isChecked()) {

            for (ProdutoGondola produtoGondola : produtosAlteradosNaoAuditados) {
                if (produtoGondola.getDescricao().contains(edit_descricao.getText().toString().trim().toUpperCase())) {
                    produtosAlteradosFiltardos.add(produtoGondola);
                }
            }
        }

        if (rb_produto_auditado.isChecked()) {

            for (ProdutoGondola produtoGondola : produtosAlteradosAuditados) {
                if (produtoGondola.getDescricao().contains(edit_descricao.getText().toString().trim().toUpperCase())) {
                    produtosAlteradosFiltardos.add(produtoGondola);
                }
            }
        }

        isFiltro = true;
    }

    /**
     * Redraws from the activity's list: a null or empty list shows the not-found message;
     * otherwise the tab lists are rebuilt (by filtraLista while a department filter is active),
     * the tab switch is shown only when something is audited, and a fresh adapter is set for
     * either the search results or the checked tab.
     */
    private void mostraProduto() {

        if (getMainActivity().produtoAlterado.getProdutoAlterado() != null && getMainActivity().produtoAlterado.getProdutoAlterado().size() > 0) {

            if (isFiltroDepartamento) {
                filtraLista();
            } else {
                produtosAlteradosNaoAuditados.clear();
                produtosAlteradosAuditados.clear();

                for (ProdutoGondola produtoGondola : getMainActivity().produtoAlterado.getProdutoAlterado()) {
                    if (produtoGondola.isProdutoAuditado()) {
                        produtosAlteradosAuditados.add(produtoGondola);
                    } else {
                        produtosAlteradosNaoAuditados.add(produtoGondola);
                    }
                }
            }

            if (produtosAlteradosAuditados.size() > 0) {

                rg_produto.setVisibility(View.VISIBLE);
            } else {
                rg_produto.setVisibility(View.GONE);
            }

            if (isFiltro) {

                image_view_filter.setVisibility(View.GONE);
                // After a swipe during a search, the results are recomputed from the just-rebuilt
                // tab lists, then the flag is reset so later redraws keep the same results.
                if (produtoAuditado) {
                    filtrarProduto();
                    produtoAuditado = false;
                }


                // With no search matches it returns early, so the adapter, the filter list and the
                // panels are left unchanged.
                if (produtosAlteradosFiltardos.size() <= 0) {
                    recyclerview_produto.setVisibility(View.GONE);
                    texte_recycler_vazio.setText(getString(R.string.produto_nao_encontrado));
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                    return;
                }

                adapterProduto = new RVAdapterProdutoPrecoAlterado(getMainActivity(), produtosAlteradosFiltardos);
                layout_recycler_vazio.setVisibility(View.GONE);
            } else {

                if (rb_produto_nao_auditado.isChecked()) {

                    adapterProduto = new RVAdapterProdutoPrecoAlterado(getMainActivity(), produtosAlteradosNaoAuditados);
                    image_view_filter.setVisibility(View.VISIBLE);
                } else if (rb_produto_auditado.isChecked()) {

                    adapterProduto = new RVAdapterProdutoPrecoAlterado(getMainActivity(), produtosAlteradosAuditados);
                    image_view_filter.setVisibility(View.GONE);
                }
            }

            // The helper is attached only for the not-audited tab; on the audited tab,
            // isItemViewSwipeEnabled still blocks swipes.
            if (rb_produto_nao_auditado.isChecked()) {

                itemTouchHelper.attachToRecyclerView(recyclerview_produto);
            }
            // The filter card's list is rebuilt on every redraw so it shows the department and
            // section counts left after alterarFiltro.
            expandableListView.setAdapter(new ListFilterAdapter(getMainActivity(), getMainActivity().produtoAlterado.getDepartamentos()));
            recyclerview_produto.setAdapter(adapterProduto);
            layout_pesquisa_produto_alterado.setVisibility(View.GONE);
            layout_lista_produto_alterado.setVisibility(View.VISIBLE);
            recyclerview_produto.setVisibility(View.VISIBLE);
            layout_recycler_vazio.setVisibility(View.GONE);
        } else {
            recyclerview_produto.setVisibility(View.GONE);
            texte_recycler_vazio.setText(getString(R.string.produto_nao_encontrado));
            layout_recycler_vazio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the date fields and the button text to today and creates a new picker preset to
     * today; it is called at creation and again by voltar.
     */
    private void setupDateButton() {
        Calendar calendar = Calendar.getInstance();
        dia = calendar.get(Calendar.DAY_OF_MONTH);
        mes = calendar.get(Calendar.MONTH);
        ano = calendar.get(Calendar.YEAR);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = calendar.getTime();
        btn_data.setText(simpleDateFormat.format(date));
        datePicker = new DatePickerDialog(getMainActivity(), listener, ano, mes, dia);
    }

    /**
     * Created by setupDateButton; a click before that would find it null.
     */
    private DatePickerDialog datePicker;

    private void setDataLituraOnClick(View v) {

        if (v.isInTouchMode()) {
            datePicker.show();
        }
    }

    /**
     * Shows a non-cancelable warning with the given message; the icon view is made visible only on
     * API 22 and below, and OK turns the loading indicator off before dismissing.
     */
    public void inicializarDialogDefault1(String message) {
        View dialogView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(dialogView).show();

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialogView.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }
        // Sets the activity's window to pan instead of resizing when the keyboard opens.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ((TextView) dialogView.findViewById(R.id.text_message_default_alert)).setText(message);
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            getMainActivity().desabilitaLoading(true);
            dialog.dismiss();
        });
    }

    /**
     * Casts the host activity; it is null when the fragment is not attached, and every use here
     * assumes the host is a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns to the list panel (postion 1). If the filter was cleared, or matched nothing, both
     * department flags are reset and the whole not-audited list is drawn again.
     */
    public void fecharFiltro() {
        postion = 1;
        transformation_child_card.setVisibility(View.GONE);
        image_view_filter.setVisibility(View.VISIBLE);
        layout_pesquisa_produto_alterado.setVisibility(View.GONE);
        layout_lista_produto_alterado.setVisibility(View.VISIBLE);

        if (isFiltroDepartamentoClear) {

            isFiltroDepartamentoClear = false;
            isFiltroDepartamento = false;
            mostraProduto();
        }
    }

    /**
     * Unticks every department and section and clears their applied marks, then rebuilds the
     * card's list. Setting isFiltroDepartamentoClear makes filtraLista skip its work until
     * fecharFiltro resets the flag.
     */
    private void limparFiltro() {

        for (Departamento departamento : getMainActivity().produtoAlterado.getDepartamentos()) {

            getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setDepartamentoSelecionado(false);
            getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setFiltroAplicado(false);

            for (Secao secao : departamento.getSecoes()) {

                getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).getSecoes().get(departamento.getSecoes().indexOf(secao)).setSecaoSelecionada(false);
                getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).getSecoes().get(departamento.getSecoes().indexOf(secao)).setFiltroAplicado(false);
            }
        }

        expandableListView.setAdapter(new ListFilterAdapter(getMainActivity(), getMainActivity().produtoAlterado.getDepartamentos()));
        expandableListView.clearDisappearingChildren();
        isFiltroDepartamentoClear = true;
    }

    /**
     * Puts the ticks back to what was last applied. A department in the partial state (null) stays
     * partial only if it was applied, otherwise it becomes unticked. Other departments and all
     * sections stay ticked only if both ticked and applied; for example, a section ticked but
     * never confirmed is unticked.
     */
    private void limparFiltroNaoAplicado() {

        for (Departamento departamento : getMainActivity().produtoAlterado.getDepartamentos()) {

            if (departamento.isDepartamentoSelecionado() == null) {
                if (departamento.isFiltroAplicado()) {
                    getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setDepartamentoSelecionado(null);
                } else {
                    getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setDepartamentoSelecionado(false);
                }
            } else {
                getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setDepartamentoSelecionado(departamento.isDepartamentoSelecionado() && departamento.isFiltroAplicado());
            }

            for (Secao secao : departamento.getSecoes()) {
                getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).getSecoes().get(departamento.getSecoes().indexOf(secao)).setSecaoSelecionada(secao.isSecaoSelecionada() && secao.isFiltroAplicado());
            }
        }

        expandableListView.setAdapter(new ListFilterAdapter(getMainActivity(), getMainActivity().produtoAlterado.getDepartamentos()));
        expandableListView.clearDisappearingChildren();
    }

    /**
     * Builds the not-audited list from the department selection: a partial department (null)
     * contributes only the unaudited products of its ticked sections, and a fully ticked one
     * contributes all of its unaudited products. Each department and section used is marked as
     * applied, which limparFiltroNaoAplicado later relies on.
     */
    private void filtraLista() {

        if (!isFiltroDepartamentoClear) {
            List<ProdutoGondola> produtosFiltrados = new ArrayList<>();
            for (Departamento departamento : getMainActivity().produtoAlterado.getDepartamentos()) {
                if (departamento.isDepartamentoSelecionado() == null) {

                    for (Secao secao : departamento.getSecoes()) {
                        if (secao.isSecaoSelecionada()) {

                            for (ProdutoGondola produtoGondola : getMainActivity().produtoAlterado.getProdutoAlterado()) {
                                if (!produtoGondola.isProdutoAuditado() && produtoGondola.getCodDepartamento() == departamento.getCodigoDepartamento() && produtoGondola.getCodSecao() == secao.getCodigoSecao()) {
                                    produtosFiltrados.add(produtoGondola);
                                    getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).getSecoes().get(departamento.getSecoes().indexOf(secao)).setFiltroAplicado(true);
                                }
                            }
                        }
                    }
                    // A partial department is marked applied even when none of its ticked sections
                    // had products.
                    getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setFiltroAplicado(true);

                } else if (departamento.isDepartamentoSelecionado()) {

                    for (ProdutoGondola produtoGondola : getMainActivity().produtoAlterado.getProdutoAlterado()) {
                        if (!produtoGondola.isProdutoAuditado() && produtoGondola.getCodDepartamento() == departamento.getCodigoDepartamento()) {
                            produtosFiltrados.add(produtoGondola);
                        }
                    }
                    getMainActivity().produtoAlterado.getDepartamentos().get(getMainActivity().produtoAlterado.getDepartamentos().indexOf(departamento)).setFiltroAplicado(true);
                }
            }

            // Only a non-empty result replaces the not-audited list; an empty one sets the clear
            // flag so closing the card shows the full list.
            if (produtosFiltrados.size() > 0) {
                produtosAlteradosNaoAuditados.clear();
                produtosAlteradosNaoAuditados.addAll(produtosFiltrados);
                adapterProduto.notifyDataSetChanged();
                isFiltroDepartamento = true;
            } else {
                isFiltroDepartamento = false;
                isFiltroDepartamentoClear = true;
            }

            // Rebuilds the audited list from the master list.
            produtosAlteradosAuditados.clear();

            for (ProdutoGondola produtoGondola : getMainActivity().produtoAlterado.getProdutoAlterado()) {
                if (produtoGondola.isProdutoAuditado()) {
                    produtosAlteradosAuditados.add(produtoGondola);
                }
            }

        }
    }

    /**
     * Called after a product is audited: its section and department counts drop by one, a section
     * that reaches 0 is dropped from its department, and a department that reaches 0 is dropped
     * from the list. The selection state of each remaining department is then recomputed: all
     * sections ticked gives true, none gives false, some gives null. isFiltroDepartamento stays on
     * only if at least one department still has ticked sections. For example, a department of
     * count 3 whose audited product was the only one in its section keeps its other section and a
     * count of 2.
     */
    private void alterarFiltro(ProdutoGondola produtoSelecionando) {
        List<Departamento> departamentosFiltrados = new ArrayList<>();
        List<Secao> secoesFiltradas = new ArrayList<>();

        for (Departamento departamento : getMainActivity().produtoAlterado.getDepartamentos()) {

            if (departamento.getCodigoDepartamento() == produtoSelecionando.getCodDepartamento()) {
                for (Secao secao : departamento.getSecoes()) {
                    if (secao.getCodigoSecao() == produtoSelecionando.getCodSecao()) {

                        secao.setQuantidadeProdutoSecao(secao.getQuantidadeProdutoSecao() - 1);
                        departamento.setQuantidadeProdutoDepartamento(departamento.getQuantidadeProdutoDepartamento() - 1);
                        if (secao.getQuantidadeProdutoSecao() > 0) {
                            secoesFiltradas.add(secao);
                        }
                    } else {
                        secoesFiltradas.add(secao);
                    }
                }
                departamento.setSecoes(secoesFiltradas);
            }

            if (departamento.getQuantidadeProdutoDepartamento() > 0) {
                departamentosFiltrados.add(departamento);
            }
        }

        // Counts departments that still have ticked sections; the continue skips the increment for
        // departments with none.
        int qtdDepartamento = 0;
        for (Departamento departamento : departamentosFiltrados) {

            int qtdSecao = 0;
            for (Secao secao : departamento.getSecoes()) {

                if (departamentosFiltrados.get(departamentosFiltrados.indexOf(departamento)).getSecoes().get(departamento.getSecoes().indexOf(secao)).isSecaoSelecionada()) {
                    qtdSecao = qtdSecao + 1;
                }
            }
            if (qtdSecao == departamentosFiltrados.get(departamentosFiltrados.indexOf(departamento)).getSecoes().size()) {
                departamentosFiltrados.get(departamentosFiltrados.indexOf(departamento)).setDepartamentoSelecionado(true);
            } else if (qtdSecao == 0) {
                departamentosFiltrados.get(departamentosFiltrados.indexOf(departamento)).setDepartamentoSelecionado(false);
                continue;
            } else {
                departamentosFiltrados.get(departamentosFiltrados.indexOf(departamento)).setDepartamentoSelecionado(null);
            }
            qtdDepartamento = qtdDepartamento + 1;
        }

        // The recomputed departments replace the activity's list, so the next mostraProduto builds
        // the filter card from them.
        isFiltroDepartamento = qtdDepartamento > 0;
        getMainActivity().produtoAlterado.setDepartamentos(departamentosFiltrados);
    }

    /**
     * Resets the screen to its initial search form. limparFiltro sets the clear flag, and it is
     * reset right after so that a later filter is not skipped. Checking the not-audited tab fires
     * the tab listener when the check changes. Calling onResume with postion 0 then shows the
     * search panel.
     */
    public void voltar(){

        getMainActivity().desabilitaLoading(true);
        rb_produto_nao_auditado.setChecked(true);
        produtosAlteradosAuditados.clear();
        produtosAlteradosNaoAuditados.clear();
        produtosAlteradosFiltardos.clear();
        isFiltroDepartamento = false;
        limparFiltro();
        isFiltroDepartamentoClear = false;
        setupDateButton();
        rb_somente.setChecked(true);
        postion = 0;
        onResume();
    }
}
