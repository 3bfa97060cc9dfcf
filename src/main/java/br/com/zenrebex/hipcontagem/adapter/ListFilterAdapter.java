package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Departamento;
import br.com.zenrebex.hipcontagem.util.IndeterminateCheckBox;

import java.util.List;

/**
 * Classe adaptadora Expansiva da 'ListView', Realiza a leitura e adição dos dados nas views
 * todo o processo de exibição da lista, defini um layout especifico para cada item,
 * define a ação ao interagir com o checkBox, etc...
 */
public class ListFilterAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Must be non-null, since getGroupCount reads its size directly. Each department's secoes list
     * holds its Secao items.
     */
    private List<Departamento> departamentos;
    /**
     * Scratch counter for the child click handler. It is reset to zero on each click before
     * counting.
     */
    private int count = 0;

    /**
     * Construtora da classe
     *
     * @param contex        - Settando o contex do objeto.
     * @param departamentos - A referencia de uma lista de departamento.
     */
    public ListFilterAdapter(Context contex, List<Departamento> departamentos) {
        this.context = contex;
        this.departamentos = departamentos;
    }

    @Override
    public int getGroupCount() {
        return departamentos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return departamentos.get(groupPosition).getSecoes().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return departamentos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return departamentos.get(groupPosition).getSecoes().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds is false, so they are not tied to a given
        // Departamento.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is unique only within its own group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Obtem a visualização do grupo a ser exibida, carregando o layout (se necessario)
     * mostra o item filho, adiciona o nome e a quantidade de opções contidas nele.
     * Entre outras atividades especificas, como caixa de entrada, ação ao interagir com a entrada, etc...
     *
     * @param groupPosition - A posição do grupo.
     * @param isExpanded    - Se o grupo está expandido ou nao.
     * @param convertView   - Os dados representados na visualização.
     * @param parent        - O pai propietario da View.
     * @return - A visualização configurada do item a ser exibido.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //Carrega o layout caso a view ainda não exista, para que os itens possam ser definidos
        if (convertView == null) {
            // Inflating with a null root means the row root's layout params are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_departamento, null);
        }
        //Define o texto do grupo
        TextView descricao = convertView.findViewById(R.id.text_nome_departamento);
        // Shows "name (quantity)", e.g. a department with 12 products appears as "Bebidas (12)".
        // %d needs an integer type, or format throws.
        descricao.setText(String.format("%s (%d)", departamentos.get(groupPosition).getNomeDepartamento(), departamentos.get(groupPosition).getQuantidadeProdutoDepartamento()));

        IndeterminateCheckBox checkBox = convertView.findViewById(R.id.checkbox_group);
        // Department selection has three states: true, false, or null. Null means only some
        // sections are selected and is shown as the indeterminate checkbox state.
        if(departamentos.get(groupPosition).isDepartamentoSelecionado() == null) {
            checkBox.setState(null);
        }else {
            checkBox.setChecked(departamentos.get(groupPosition).isDepartamentoSelecionado());
        }
        notifyDataSetChanged();

        // The listener is replaced on every bind because a reused convertView may now show a
        // different group. It acts on the groupPosition captured at bind time.
        checkBox.setOnClickListener(v -> {
            // Only clicks made in touch mode change the selection. Clicks from other input modes
            // are ignored.
            if (v.isInTouchMode()){
                // Checking or unchecking a department copies that state to all of its sections, so
                // a direct click never leaves the group indeterminate.
                departamentos.get(groupPosition).setDepartamentoSelecionado(checkBox.isChecked());

                for(int cont=0; cont < departamentos.get(groupPosition).getSecoes().size(); cont++){
                    departamentos.get(groupPosition).getSecoes().get(cont).setSecaoSelecionada(checkBox.isChecked());
                }
                //Atualiza a lista de departamentos, após ser alterada.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Obtem a visualização dos item a ser exibido, carregando o layout (se necessario)
     * mostra o item filho, definindo o nome e a quantidade de opções contidas nele.
     * Entre outras atividades especificas, como caixa de entrada, ação ao interagir com a entrada, etc...
     *
     * @param groupPosition - A posição do grupo.
     * @param childPosition - A posição do item filho.
     * @param isLastChild   - Para verificar o ultimo item.
     * @param convertView   - Os dados representados na visualização.
     * @param parent        - O pai propietario da View.
     * @return - A visualização configurada do item a ser exibido.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        //Carrega o layout caso a view ainda não exista, para que os itens possam ser definidos
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_secao, null);
        }
        //Define o texto do item filho
        TextView descricao = convertView.findViewById(R.id.text_nome_secao);
        // Same "name (quantity)" format as the group row, taken from the Secao.
        descricao.setText(String.format("%s (%d)", departamentos.get(groupPosition).getSecoes().get(childPosition).getNomeSecao(), departamentos.get(groupPosition).getSecoes().get(childPosition).getQuantidadeProdutoSecao()));

        CheckBox checkBox = convertView.findViewById(R.id.checkbox_item);
        //Define o estado do checkbox conforme a seção esteja selecionada
        checkBox.setChecked(departamentos.get(groupPosition).getSecoes().get(childPosition).isSecaoSelecionada());
        notifyDataSetChanged();

        //definindo o evento click no item filho
        checkBox.setOnClickListener(v -> {
            // Only clicks made in touch mode change the selection, as for the group checkbox.
            if (v.isInTouchMode()) {
                // The count is rebuilt from scratch on each click, so earlier clicks cannot
                // inflate it.
                count = 0;
                //De acordo com a marcação do checkBox define um status, marcado ou não marcado.
                departamentos.get(groupPosition).getSecoes().get(childPosition).setSecaoSelecionada(checkBox.isChecked());
                //Atualiza a lista de departamentos, após ser alterada.
                notifyDataSetChanged();
                //Conta a quantidade de itens filho selecionado
                for (int cont = 0; cont < departamentos.get(groupPosition).getSecoes().size(); cont++) {
                    if (departamentos.get(groupPosition).getSecoes().get(cont).isSecaoSelecionada()) {
                        count++;
                    }
                }
                //Define o comportamento do grupo pai de acordo com a quantidade de itens selecionado do filho
                if (count == departamentos.get(groupPosition).getSecoes().size()) {
                    departamentos.get(groupPosition).setDepartamentoSelecionado(true);
                } else {
                    if (count == 0){
                        departamentos.get(groupPosition).setDepartamentoSelecionado(false);
                    }else{
                        departamentos.get(groupPosition).setDepartamentoSelecionado(null);
                    }
                }
                //Atualiza a lista de departamentos, após ser alterada.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
