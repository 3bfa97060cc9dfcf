package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Validade;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Classe adaptadora da list view de validades.
 * Exibe a data de validade, o lote e a quantidade de entrada de cada validade.
 */
public class ListAdapterValidadeRecibimento extends BaseAdapter {
    private final Context context;
    private final List<Validade> validades;

    /**
     * Construtora da classe, contem um context (para carregar o layout dos itens)
     * e uma lista de validades.
     *
     * @param context   - context
     * @param validades - Lista de validades.
     */
    public ListAdapterValidadeRecibimento(Context context, List<Validade> validades) {
        this.context = context;
        this.validades = validades;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        if(validades != null){
            return validades.size();
        }else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return validades.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Obtem a view, define a visualização dos itens na list view.
     *
     * @param position    - A posição do item.
     * @param convertView - A view ondes os dados estão expostos.
     * @param parent      - A view do pai.
     * @return - A view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_list_validade, parent, false);

        TextView validade = (TextView) v.findViewById(R.id.text_validade);
        TextView lote = (TextView) v.findViewById(R.id.text_lote);
        TextView quantidade = (TextView) v.findViewById(R.id.text_quantidade);

        // Day/month/four-digit-year pattern, built for each row with the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        validade.setText(format.format(validades.get(position).getDataValidade()));
        lote.setText(validades.get(position).getLote());
        // The % 1 on the quantity isolates its fractional part. A fractional value shows three
        // decimals and a whole value none, both padded to width 6: 2.5 gives " 2,500" and 4.0
        // gives "     4".
        if((validades.get(position).getQtdEntrada() % 1) > 0 ) {
            // The point-to-comma swap produces the decimal comma. If the default locale already
            // formats with a comma, it changes nothing.
            quantidade.setText(String.format("%6.3f", validades.get(position).getQtdEntrada()).replace(".", ","));
        }else{
            quantidade.setText(String.format("%6.0f", validades.get(position).getQtdEntrada()).replace(".", ","));
        }

        return v;
    }
}
