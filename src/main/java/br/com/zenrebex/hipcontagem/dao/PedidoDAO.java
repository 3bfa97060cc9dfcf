/*
 * Stores and reads goods-receiving data for a store in a local SQLite database: orders (pedido),
 * their items (item_pedido), products, expiry/lot records (validade_produto) and the orders chosen
 * for a receiving session (pedido_selecionado). Orders and items are loaded in bulk, a session is
 * started by recording the selected order keys, items are read back grouped by plu, counted
 * quantities and expiry lists are written per plu, and the session is finally collected into a
 * ProdutoRecebido or cleared. Each method opens the helper's writable database into the shared
 * database field and closes it in finally; helpers called partway through overwrite and close that
 * field, so callers reopen it afterwards. Several queries identify an order by the text
 * concatenation numero || sequencia_numero and match it against caller-supplied strings.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;
import br.com.zenrebex.hipcontagem.model.Validade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedidoDAO {
	
	/**
	 * Source of database handles; each method asks it for a fresh writable handle rather than
	 * keeping one open between calls.
	 */
	private final DBHelper dbHelper;
	/**
	 * Shared by all methods and replaced on every open; because nested helpers reassign and close
	 * it, a method cannot keep using a handle it opened before calling another method of this
	 * class.
	 */
	private SQLiteDatabase database;
	
	public PedidoDAO(Context mContext) {
		dbHelper = new DBHelper(mContext);
	}

	/**
	 * Inserts each order of the list as one pedido row under the given store inside a single
	 * transaction: if any insert throws, setTransactionSuccessful is never reached and
	 * endTransaction rolls back the whole batch.
	 */
	public void inserirPedido(List<Pedido> pedidos, int codigo_loja){

		database = dbHelper.getWritableDatabase();
		
		try{
			
			database.beginTransaction();
			
			for (Pedido pedido : pedidos) {
				ContentValues values = new ContentValues();
				
				values.put("codigo_loja", codigo_loja);
				values.put("numero", pedido.getNumero());
				values.put("sequencia_numero", pedido.getSequenciaNumero());
				values.put("numero_nota_fiscal", pedido.getNumeroNotaFiscal());
				values.put("razao_social", pedido.getRazaoSocial());
				values.put("fantasia", pedido.getFantasia());
				// tipo is a char stored as a one-character string; listaPedido and
				// verificaRecebimentoIniciado turn it back into a char with charAt(0).
				values.put("tipo", String.valueOf(pedido.getTipo()));
				values.put("valor", pedido.getValor());
				values.put("cod_loja_entrega", pedido.getCodigoEntregaLoja());
				values.put("cod_loja_origem", pedido.getCodigoLojaOrigem());
				values.put("cod_loja_destino", pedido.getCodigoLojaDestino());
				values.put("cod_loja_transferencia", pedido.getCodigoLojaTransferencia());
				
				values.put("numero_agrupador", pedido.getNumeroAgrupador());
				// Dates are stored as epoch milliseconds and rebuilt with new Date(long) when
				// read; a null date throws here and the batch rolls back.
				values.put("data_entrega", pedido.getDataEntrega().getTime());
				values.put("data_emissao", pedido.getDataEmissao().getTime());
			
				// insertOrThrow raises on a constraint violation instead of returning -1, which
				// leaves the loop and lets the finally block roll back.
				database.insertOrThrow("pedido", "", values);
			}
			
			database.setTransactionSuccessful(); 
		}finally{
			// endTransaction commits only if setTransactionSuccessful ran; the handle is closed
			// afterwards in both cases.
			database.endTransaction();
			database.close();
		}

	}
	
	/**
	 * Adds or refreshes the items of a list of orders and then makes sure each item's product
	 * exists for the item's store. No transaction wraps the loop, so rows written before a failure
	 * stay written.
	 */
	public void inserirItemPedido(List<ItemPedido> itemPedidos, int codigo_loja){
		
		try{
			for (ItemPedido pedido : itemPedidos) {
				ContentValues values = new ContentValues();
				// Centralized delivery files the item under the receiving store; otherwise it goes
				// under the order's destination store. The existence check, the update and the
				// product check below key on that same store.
				int codigoLojaItem = pedido.isEntregaCentralizada() ? codigo_loja : pedido.getCodigoLojaDestino();
				values.put("codigo_loja", codigoLojaItem);
				values.put("plu", pedido.getCodigoPlu());
				// A new item starts with zero counted quantity and zero expiry date; counting
				// fills these in later.
				values.put("quantidade_conferida", 0);
				values.put("data_validade", 0);
				values.put("numero", pedido.getNumeroPedido());
				values.put("sequencia_numero", pedido.getSequenciaNumeroPedido());
				values.put("quantidade_dia_validade", pedido.getQuantidadeDiasValidos());
				values.put("rateio", pedido.getRateio());
			
				//Inserir Item Pedido
				if(!existeItemPedido(codigoLojaItem, pedido.getNumeroPedido(), pedido.getSequenciaNumeroPedido(), pedido.getCodigoPlu())){
					database = dbHelper.getWritableDatabase();
					database.insertOrThrow("item_pedido", "", values);
				}else{
					// The item already exists for this store, order number, sequence and plu, so
					// only rateio and the valid-days count are refreshed and any quantity already
					// counted is kept.
					values = new ContentValues();
					values.put("rateio", pedido.getRateio());
					values.put("quantidade_dia_validade", pedido.getQuantidadeDiasValidos());
					database = dbHelper.getWritableDatabase();
					database.update("item_pedido", values, "codigo_loja =? and "+
												 			 "numero = ? and "+
												 			 "sequencia_numero = ? and "+
												 			 "plu=?", 
												 			 new String[]{String.valueOf(codigoLojaItem), 
												 						  String.valueOf(pedido.getNumeroPedido()), 
												 						  String.valueOf(pedido.getSequenciaNumeroPedido()),
												 						  String.valueOf(pedido.getCodigoPlu())});
				}

				// Closed here because existesProduto and inserirProduto each open and close their
				// own handle next.
				database.close();

				//Inserir Produto
				if(!existesProduto(codigoLojaItem, pedido.getCodigoPlu())){
					// The item is passed as a Produto, so its own plu, description, unit value and
					// address seed the new product row.
					inserirProduto(pedido, codigoLojaItem);
				}
				
			}
		}finally{
			// Covers an exception thrown while a handle opened in the loop is still open.
			if(database != null){
				database.close();
			}
		}
	}

	/**
	 * Returns true when at least one produto row matches the store and plu.
	 */
	private boolean existesProduto(int codigo_loja, int codigo_plu){
		boolean existe = false;
		
		database = dbHelper.getWritableDatabase();

		try{
			Cursor cursor = database.rawQuery("Select * from produto where "+
										  "codigo_loja =? and "+
										  "plu = ?", new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_plu)});

			if (cursor.getCount() != 0) {
				existe = true;
			}

			cursor.close();
			
		}catch(SQLiteException ex){
			// Rethrown unchecked, so callers see database failures as RuntimeException.
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
		return existe;
	}

	/**
	 * Inserts a product with stock and packaging quantities of zero, no family and not blocked
	 * ("N"); a duplicate key makes insertOrThrow throw, which is rethrown unchecked.
	 */
	private void inserirProduto(Produto produto, int codigo_loja){

		database = dbHelper.getWritableDatabase();
		
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("codigo_loja", codigo_loja);
			contentValues.put("plu", produto.getCodigoPlu());
			contentValues.put("descricao", produto.getDescricao());
			contentValues.put("valor_uni", produto.getValorUn());
			contentValues.put("tem_familia", false);
			contentValues.put("prod_bloqueado", "N");
			contentValues.put("prod_endereco", produto.getEndereco());
			contentValues.put("qtd_embalagem", 0);
			contentValues.put("qtd_estoque", 0);
			
			database.insertOrThrow("produto", "", contentValues);
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}

	}

	/**
	 * Sums quantidade_conferida over every item of every listed order of the store, so 0 means
	 * nothing counted yet or no matching rows. Each string is compared with numero ||
	 * sequencia_numero; for example numero 150 with sequencia 2 matches "1502".
	 */
	public double verificarContagemIniciada(int codigo_loja, List<String> numeroPedido){

		double quantidade = 0D;

		for (String numeroPedidoStr : numeroPedido) {
			// A handle is opened and closed once per order in the list.
			database = dbHelper.getWritableDatabase();
			try{
				Cursor cursor = database.rawQuery("Select * from item_pedido where "+
												  "codigo_loja = ?"+ " and "+			
										   		  "numero || sequencia_numero = ?"
										   		  , new String[]{String.valueOf(codigo_loja), numeroPedidoStr});
				
				if (cursor.moveToFirst()) {
					do{
						quantidade += cursor.getDouble(cursor.getColumnIndex("quantidade_conferida"));
					}while (cursor.moveToNext());
				}
				
				cursor.close();
				
			}catch(SQLiteException ex){
				throw new RuntimeException(ex);
			}finally{
				database.close();
			}
		}
		return quantidade;
	}
	
	/**
	 * Builds one ItemPedido per plu across all listed orders of the store, with its description,
	 * barcode flag and expiry records. Items whose plu has no produto row for the same store are
	 * dropped by the inner join.
	 */
	public List<ItemPedido> listaItemPedidos(int codigo_loja, List<String> numerosPedido){
		
		List<ItemPedido> listaItemPedidos = null;
		ItemPedido pedido = null;
		database = dbHelper.getWritableDatabase();
		
		try{
			listaItemPedidos = new ArrayList<ItemPedido>();

			
			// The subquery yields one cod_barra for the plu, or null when it has none, and does
			// not filter by store. The IN list comes from List.toString: ["1502", "1603"] prints
			// as "[1502, 1603]", keeping only digits and commas gives "1502,1603", and replacing
			// the commas plus the outer quotes gives '1502','1603'.
			Cursor cursor = database.rawQuery("SELECT item_pedido.*,"+
						"( SELECT cod_barra FROM codigo_barras "+
						" WHERE plu = item_pedido.plu GROUP BY plu ) AS cod_barra,"+
						"       produto.descricao AS descricao "+
						"  FROM item_pedido "+
						"      INNER JOIN "+
						"      produto ON item_pedido.plu = produto.plu AND "+
						"                  item_pedido.codigo_loja = produto.codigo_loja"+
						" WHERE item_pedido.codigo_loja = ? AND "+
						"       numero || sequencia_numero in("+
								"'"+numerosPedido.toString().replaceAll("[^0-9,]", "").replace(",", "','")+"')"+
						" ORDER BY item_pedido.plu, sequencia_numero"
					, new String[]{String.valueOf(codigo_loja)});
			
			if(cursor.moveToFirst()){
				do{
					int codigoPlu = cursor.getInt(cursor.getColumnIndex("plu"));
					
					// Rows are merged into one item only while consecutive rows share the same
					// plu. ORDER BY plu keeps the rows of one plu adjacent.
					if(pedido != null && pedido.getCodigoPlu() == codigoPlu){
						// Further rows of the same plu add their counted quantity and rateio to
						// the item and register their order, so the item carries totals across
						// orders.
						pedido.addQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
						pedido.addRateio(cursor.getDouble(cursor.getColumnIndex("rateio")));
						pedido.addPedido(cursor.getInt(cursor.getColumnIndex("numero")), cursor.getInt(cursor.getColumnIndex("sequencia_numero")));						
					}else{
						// A new plu closes the previous item; the last one is added after the
						// loop.
						if(pedido!=null){
							listaItemPedidos.add(pedido);
						}
						
						pedido = new ItemPedido();
						
						pedido.addPedido(cursor.getInt(cursor.getColumnIndex("numero")), cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
						pedido.setQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
						// The first row's rateio starts the total that contarItemPedidos later
						// divides by through getTotalRateio.
						pedido.setTotalRateio(cursor.getDouble(cursor.getColumnIndex("rateio")));
						pedido.setCodigoPlu(codigoPlu);
						pedido.setSequenciaNumeroPedido(cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
						pedido.setNumeroPedido(cursor.getInt(cursor.getColumnIndex("numero")));
						pedido.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
						pedido.setQuantidadeDiasValidos(cursor.getInt(cursor.getColumnIndex("quantidade_dia_validade")));
						
						// Expiry records are read only for the first order of the plu, which is
						// its lowest sequencia_numero under the ORDER BY, sorted by date.
						Cursor cursorValidade = database.rawQuery("Select * from validade_produto where "+
								  "codigo_loja = ? and "+
								  "numero = ? and "+
								  "sequencia_numero = ? and "+
								  "plu = ? "+
								  "ORDER BY data_validade", 
								  new String[]{String.valueOf(codigo_loja), String.valueOf(pedido.getNumeroPedido()), String.valueOf(pedido.getSequenciaNumeroPedido()), String.valueOf(pedido.getCodigoPlu())});
						
						// A counted item with no expiry rows is flagged as having no defined date;
						// an uncounted item without rows just keeps an empty list.
						if(cursorValidade.getCount()==0 && pedido.getQuantidadeConferida() > 0){
							pedido.setDataInderminada(true);
						}else{
							if(cursorValidade.moveToFirst()){
								do{
									pedido.getValidades().add(new Validade(
											cursorValidade.getLong(cursorValidade.getColumnIndex("id_validade_produto")),
											new Date(cursorValidade.getLong(cursorValidade.getColumnIndex("data_validade"))), 
											cursorValidade.getString(cursorValidade.getColumnIndex("lote")), 
											cursorValidade.getDouble(cursorValidade.getColumnIndex("quantidade_conferida"))
									));
								}while(cursorValidade.moveToNext());
							}
						}
						
						cursorValidade.close();
						
						// A null cod_barra from the subquery means the plu has no barcode.
						if (cursor.getString(cursor.getColumnIndex("cod_barra")) == null) {
							pedido.setTemCodBar(false);
							pedido.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
						}else{
							pedido.setTemCodBar(true);
						}
						
					}
					
				}while(cursor.moveToNext());
				
			}
			
			cursor.close();
			
			// Adds the final group, which the loop never closes.
			if(pedido!=null){
				listaItemPedidos.add(pedido);
			}
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		return listaItemPedidos;
	}
	
	/**
	 * Marks a receiving session as started by recording each order of the selection in
	 * pedido_selecionado under the selection's store, all in one transaction so a failure leaves
	 * no partial selection.
	 */
	public void inserirRecebimentoIniciado(PedidoSelecionado pedidoSelecionado){

		database = dbHelper.getWritableDatabase();
		
		try{
			
			database.beginTransaction();
			
			for (Pedido pedido : pedidoSelecionado.getPedidos()) { 
				ContentValues values = new ContentValues();
	
				values.put("codigo_loja", pedidoSelecionado.getLoja());
				values.put("numero_pedido", pedido.getNumero());
				values.put("sequencia_numero_pedido", pedido.getSequenciaNumero());
				database.insertOrThrow("pedido_selecionado", "", values);
				
			}
			database.setTransactionSuccessful(); 
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.endTransaction();
			database.close();
		}

	}
	
	/**
	 * Rebuilds the saved session of the store by joining pedido_selecionado with pedido on number,
	 * sequence and store, so selection rows whose order row is gone are not returned.
	 */
	public PedidoSelecionado verificaRecebimentoIniciado(int codigo_loja){
		
		PedidoSelecionado pedidoSelecionado = null;
		
		database = dbHelper.getWritableDatabase();

		try{
			Cursor cursor = database.rawQuery("Select * "+
											  "from pedido_selecionado "+
											  "INNER JOIN pedido "+
											  "ON pedido_selecionado.numero_pedido = pedido.numero " +
											  " AND "+
											  "pedido_selecionado.sequencia_numero_pedido" +
											  " = pedido.sequencia_numero "+
											  "AND pedido_selecionado.codigo_loja = pedido.codigo_loja "+
											  "where pedido_selecionado.codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});
		
			pedidoSelecionado = new PedidoSelecionado(codigo_loja);
			
			if (cursor.moveToFirst()) {
				do{
					
					Pedido pedido = new Pedido();
					pedido.setNumero(cursor.getInt(cursor.getColumnIndex("numero")));
					pedido.setSequenciaNumero(cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
					pedido.setNumeroNotaFiscal(cursor.getString(cursor.getColumnIndex("numero_nota_fiscal")));
					pedido.setCodigoEntregaLoja(cursor.getInt(cursor.getColumnIndex("cod_loja_entrega")));
					pedido.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
					pedido.setRazaoSocial(cursor.getString(cursor.getColumnIndex("razao_social")));
					pedido.setFantasia(cursor.getString(cursor.getColumnIndex("fantasia")));
					pedido.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
					pedido.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("cod_loja_destino")));
					pedido.setCodigoLojaTransferencia(cursor.getInt(cursor.getColumnIndex("cod_loja_transferencia")));
					pedido.setCodigoEntregaLoja(cursor.getInt(cursor.getColumnIndex("cod_loja_entrega")));
					pedido.setTipo(cursor.getString(cursor.getColumnIndex("tipo")).charAt(0));
					pedido.setValor(cursor.getDouble(cursor.getColumnIndex("valor")));
					pedido.setDataEmissao(new Date(cursor.getLong(cursor.getColumnIndex("data_emissao"))));
					pedido.setDataEntrega(new Date(cursor.getLong(cursor.getColumnIndex("data_entrega"))));
					pedido.setNumeroAgrupador(cursor.getInt(cursor.getColumnIndex("numero_agrupador")));
					
					// Each loaded order is marked selected and registered under its number and
					// sequence.
					pedido.setSelected(true);
					pedidoSelecionado.addPedidoSelecionado(cursor.getInt(cursor.getColumnIndex("numero")),
													       cursor.getInt(cursor.getColumnIndex("sequencia_numero")),
													       pedido);
					// Set on every row, so the result comes from the last row read: the session
					// counts as grouped when that row's numero_agrupador is above 0.
					pedidoSelecionado.setPedidoAgrupado((cursor.getInt(cursor.getColumnIndex("numero_agrupador"))>0));
				}while (cursor.moveToNext());
				
			}
						
			// Returns null rather than an empty selection when the store has no session rows.
			if(cursor.getCount()==0){
				pedidoSelecionado = null;
			}
			
			cursor.close();
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
		return pedidoSelecionado;
	}

	/**
	 * Zeros the counts and expiry records of the listed orders, then removes every
	 * pedido_selecionado row of the store, ending the session.
	 */
	public void limparRecebimentoIniciado(int codigoLoja, List<String> numerosPedidos) {

		database = dbHelper.getWritableDatabase();

		try{

			zerarItemPedidoQtd(codigoLoja, numerosPedidos);

			// zerarItemPedidoQtd closed the handle opened above, so it is reopened before the
			// delete.
			database = dbHelper.getWritableDatabase();
			database.delete("pedido_selecionado", "codigo_loja = ?", new String[]{String.valueOf(codigoLoja)});
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
			

	}

	/**
	 * Returns every order of the store as a Pedido, or an empty list when it has none.
	 */
	public List<Pedido> listaPedido(int codigo_loja) {
		
		database = dbHelper.getWritableDatabase();
		
		try{
			
			Cursor cursor = database.rawQuery("Select * from pedido where "+
											  "codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});
			
			List<Pedido> listaPedido = new ArrayList<Pedido>();
			
			if (cursor.moveToFirst()) {
				do{
					Pedido pedido = new Pedido();
					pedido.setNumero(cursor.getInt(cursor.getColumnIndex("numero")));
					pedido.setSequenciaNumero(cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
					pedido.setNumeroNotaFiscal(cursor.getString(cursor.getColumnIndex("numero_nota_fiscal")));
					pedido.setCodigoEntregaLoja(cursor.getInt(cursor.getColumnIndex("cod_loja_entrega")));
					pedido.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
					pedido.setRazaoSocial(cursor.getString(cursor.getColumnIndex("razao_social")));
					pedido.setFantasia(cursor.getString(cursor.getColumnIndex("fantasia")));
					pedido.setCodigoLojaOrigem(cursor.getInt(cursor.getColumnIndex("cod_loja_origem")));
					pedido.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("cod_loja_destino")));
					pedido.setCodigoLojaTransferencia(cursor.getInt(cursor.getColumnIndex("cod_loja_transferencia")));
					pedido.setCodigoEntregaLoja(cursor.getInt(cursor.getColumnIndex("cod_loja_entrega")));
					pedido.setNumeroAgrupador(cursor.getInt(cursor.getColumnIndex("numero_agrupador")));
					pedido.setTipo(cursor.getString(cursor.getColumnIndex("tipo")).charAt(0));
					pedido.setValor(cursor.getDouble(cursor.getColumnIndex("valor")));
					pedido.setDataEmissao(new Date(cursor.getLong(cursor.getColumnIndex("data_emissao"))));
					pedido.setDataEntrega(new Date(cursor.getLong(cursor.getColumnIndex("data_entrega"))));
					listaPedido.add(pedido);
				}while(cursor.moveToNext());
			}
	
			cursor.close();
			
			return listaPedido;
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}

	/**
	 * Spreads itemPedido's counted quantity over the rows of its plu in the orders it lists, in
	 * proportion to each row's rateio, then replaces its expiry records.
	 */
	public void contarItemPedidos(int codigo_loja, ItemPedido itemPedido) {

		database = dbHelper.getWritableDatabase();
	
		try{
			List<ItemPedido> itensPedidos = new ArrayList<ItemPedido>();
			
			Cursor cursor = database.rawQuery("Select numero, " +
							 						   "sequencia_numero, "+
							 						   "rateio"+
												  " from item_pedido"+
												  " where codigo_loja = ?"+
												  " and plu = ?"+
												  " and numero || sequencia_numero "+
												  "in"+"(" +"'"+itemPedido.getNumerosPedidos().toString().replaceAll("[^0-9,]", "").replace(",", "','")+"'"+")"
												  , new String[]{String.valueOf(codigo_loja), 
						   		  											  String.valueOf(itemPedido.getCodigoPlu())
												  });
			
			if(cursor.moveToFirst()){
				do{
					itensPedidos.add(new ItemPedido(
										cursor.getInt(cursor.getColumnIndex("numero")),
										cursor.getInt(cursor.getColumnIndex("sequencia_numero")),
										cursor.getDouble(cursor.getColumnIndex("rateio"))
									 ));
				}while(cursor.moveToNext());
			}
			
			cursor.close();
			
			// Split the counted quantity among the orders by rateio; the remainder goes to the last one
			double percentualInt = itemPedido.getQuantidadeConferida() % itemPedido.getTotalRateio(); 
			double quantidadeNova = itemPedido.getQuantidadeConferida() - percentualInt;
			
			int index = 1;
			
			for (ItemPedido pedido : itensPedidos) {
				database = dbHelper.getWritableDatabase();
				 
				// Rows stay in cursor order, and the query has no ORDER BY, so the row that
				// receives the remainder is whichever the query returns last.
				double quantidade = (quantidadeNova * pedido.getRateio() / itemPedido.getTotalRateio());
				
				if(index == itensPedidos.size()){
					quantidade = quantidade + percentualInt;
				}
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("quantidade_conferida", quantidade);
				// item_pedido's own date is reset; expiry detail is kept in validade_produto
				// instead.
				contentValues.put("data_validade", 0);
				database.update("item_pedido", contentValues, 
								"codigo_loja = ? and "+
					 			"numero = ? and "+
					 			"sequencia_numero = ? and "+
					 			"plu = ?",
					 			new String[]{String.valueOf(codigo_loja),
					 		 			  	 String.valueOf(pedido.getNumeroPedido()),
					 		 			  	 String.valueOf(pedido.getSequenciaNumeroPedido()),
					 		 			     String.valueOf(itemPedido.getCodigoPlu())});
				database.close();
				
				index++;
			}

			// Old expiry rows are always removed; new ones are written only when a date was given,
			// so an item flagged without a date ends with none.
			deletarDataValidade(codigo_loja, itemPedido);
			if(!itemPedido.isDataInderminada()){
				inserirListaValidade(codigo_loja ,itemPedido);
			}
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}
	
	/**
	 * Writes the full counted quantity to every row of the plu in the listed orders, without
	 * splitting by rateio, then replaces the expiry records as contarItemPedidos does.
	 */
	public void contarItemPedido(int codigo_loja, ItemPedido itemPedido) {

		database = dbHelper.getWritableDatabase();
	
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("quantidade_conferida", itemPedido.getQuantidadeConferida());
			contentValues.put("data_validade", 0);
			database.update("item_pedido", contentValues
					, 
					"codigo_loja =? and "+
					"plu = ?" +
					" and numero || sequencia_numero " +
					"in"+"(" +"'"+itemPedido.getNumerosPedidos().toString().replaceAll("[^0-9,]", "").replace(",", "','")+"'"+")", 
					new String[]{String.valueOf(codigo_loja), String.valueOf(itemPedido.getCodigoPlu())});
			
			deletarDataValidade(codigo_loja, itemPedido);
			if(!itemPedido.isDataInderminada()){
				inserirListaValidade(codigo_loja ,itemPedido);
			}
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}

	/**
	 * Inserts one validade_produto row per expiry entry, all filed under the item's own order
	 * number and sequence; an empty list inserts nothing.
	 */
	private void inserirListaValidade(int codigo_loja,ItemPedido itemPedido) {
		
		database = dbHelper.getWritableDatabase();
		try{
			for (Validade validade : itemPedido.getValidades()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("quantidade_conferida", validade.getQtdEntrada());
				contentValues.put("data_validade", validade.getDataValidade().getTime());
				contentValues.put("lote", validade.getLote());
				contentValues.put("codigo_loja", codigo_loja);
				contentValues.put("plu", itemPedido.getCodigoPlu());
				contentValues.put("numero", itemPedido.getNumeroPedido());
				contentValues.put("sequencia_numero", itemPedido.getSequenciaNumeroPedido());
				
				database.insertOrThrow("validade_produto", "", contentValues);
			}
		}finally{
			database.close();
		}
	}

	/**
	 * Returns true when the store has at least one order row.
	 */
	public boolean existePedido(int codigo_loja) {
		boolean existe = false;
		database = dbHelper.getWritableDatabase();
		
		try{
			Cursor cursor = database.rawQuery("Select * from pedido where "+
					  "codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});

			if (cursor.getCount() != 0) {
				existe = true;
			}
			
			cursor.close();
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
	
		return existe;
		
	}
	
	/**
	 * Returns true when the store already has an item for that order number, sequence and plu;
	 * inserirItemPedido uses it to choose between insert and update.
	 */
	private boolean existeItemPedido(int codigo_loja, int numeroPedido, int sequenciaNumero, int codPlu) {
		boolean existe = false;
		database = dbHelper.getWritableDatabase();
		try{
			Cursor cursor = database.rawQuery("Select * from item_pedido where "+
					  "codigo_loja = ? and "+
					  "numero = ? and "+
					  "sequencia_numero = ? and "+
					  "plu = ?", new String[]{String.valueOf(codigo_loja), String.valueOf(numeroPedido), String.valueOf(sequenciaNumero), String.valueOf(codPlu)});

			if (cursor.getCount() != 0) {
				existe = true;
			}
			
			cursor.close();
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
	
		return existe;
	}

	/**
	 * Loads the grouped items of the listed orders to learn which number and plu pairs to clear,
	 * deletes their expiry rows, then zeros counted quantity and date on every item of those
	 * orders.
	 */
	public void zerarItemPedidoQtd(int codigo_loja, List<String> pedidosDiferente) {

		List<ItemPedido> listaItemPedido = listaItemPedidos(codigo_loja, pedidosDiferente);

		// Each grouped item carries the number of the first order of its plu, so the delete
		// targets that number.
		deletarDataValidade(codigo_loja, listaItemPedido);
		
		database = dbHelper.getWritableDatabase();
		
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("quantidade_conferida", 0);
			contentValues.put("data_validade", 0);
			
			database.update("item_pedido", contentValues, 
							"codigo_loja = ?" +	
							" and numero || sequencia_numero "+
					 			"in"+"(" +"'"+pedidosDiferente.toString().replaceAll("[^0-9,]", "").replace(",", "','")+"'"+")",					
					 new String[]{String.valueOf(codigo_loja)});
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}

	/**
	 * Deletes only the store's pedido rows; items, products, expiry and selection rows stay.
	 */
	public void excluirPedido(int codigo_loja) {
		
		database = dbHelper.getWritableDatabase();

		try{
			database.delete("pedido", "codigo_loja = ?", new String[] { String.valueOf(codigo_loja) });
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}

	/**
	 * Deletes only the store's item_pedido rows.
	 */
	public void excluirItemPedido(int codigo_loja) {
		
		database = dbHelper.getWritableDatabase();

		try{
			database.delete("item_pedido", "codigo_loja = ?", new String[] { String.valueOf(codigo_loja) });
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}
	
	/**
	 * Returns the total counted quantity of one plu over the orders listed in the item, or 0 when
	 * no rows match.
	 */
	public double quantidadeProdutoPedido(int codigo_loja, ItemPedido pedidoselecionado) {
		
		database = dbHelper.getWritableDatabase();

		double quantidade = 0;
		
		try{
			
			Cursor cursor = database.rawQuery("Select * from item_pedido where "+
											 "codigo_loja = ? and "+
											 "plu = ?"+
											 " and numero || sequencia_numero "+
											 "in"+"(" +"'"+pedidoselecionado.getNumerosPedidos().toString().replaceAll("[^0-9,]", "").replace(",", "','")+"'"+")",
											 new String[]{String.valueOf(codigo_loja), String.valueOf(pedidoselecionado.getCodigoPlu())});
			
			
			if (cursor.moveToFirst()) {
				do{
					quantidade += cursor.getDouble(cursor.getColumnIndex("quantidade_conferida"));
				}while (cursor.moveToNext());
			}
			
			cursor.close();
			
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
		return quantidade;
	}

	/**
	 * Collects the session for sending: each plu with a positive counted quantity in the selected
	 * orders, summed across orders and given its expiry records, plus the selected order numbers
	 * in two forms.
	 */
	public ProdutoRecebido enviarPedidoRecebido(PedidoSelecionado pedidoSelecionado) {
	
		database = dbHelper.getWritableDatabase();
		
		ProdutoRecebido produtoRecebido = null;
		
		try{
			produtoRecebido = new ProdutoRecebido(pedidoSelecionado.getLoja());
			List<ItemPedido> itemPedidos = new ArrayList<ItemPedido>();
			ItemPedido itemPedido = null;
			
			// The store code is concatenated into the SQL text, so the query is run with no bind
			// arguments.
			Cursor cursor = database.rawQuery("Select item_pedido.*, "+
											  "produto.descricao as descricao "+
											  "from item_pedido "+
											  "INNER JOIN "+
											  "produto "+
											  "on item_pedido.plu = produto.plu and item_pedido.codigo_loja = produto.codigo_loja "+
											  "where item_pedido.codigo_loja = "+pedidoSelecionado.getLoja() +" "+
											  "and numero || sequencia_numero in('"+
											  pedidoSelecionado.getNumerosPedidos().toString().replaceAll("[^0-9,]", "").replace(",", "','")
											  +"') "+
											  " ORDER BY item_pedido.plu, sequencia_numero",
											  null);
			
			if (cursor.moveToFirst()) {
				do{

					// Rows with zero counted quantity are skipped and neither start nor join a
					// group.
					if(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")) > (double) 0){
						
						int codPlu = cursor.getInt(cursor.getColumnIndex("plu"));
						int sequenciaNumeroPedido = cursor.getInt(cursor.getColumnIndex("sequencia_numero"));
						
						if(itemPedido != null && itemPedido.getCodigoPlu() == codPlu){
							itemPedido.addQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
							itemPedido.addPedido(cursor.getInt(cursor.getColumnIndex("numero")), 
												 cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
						}else{
							if(itemPedido!=null){
								itemPedidos.add(itemPedido);
							}
						
							itemPedido = new ItemPedido();
							
							itemPedido.setSequenciaNumeroPedido(sequenciaNumeroPedido);
							itemPedido.addPedido(cursor.getInt(cursor.getColumnIndex("numero")), sequenciaNumeroPedido);
							itemPedido.setQuantidadeConferida(cursor.getDouble(cursor.getColumnIndex("quantidade_conferida")));
							
							itemPedido.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
							itemPedido.setCodigoPlu(codPlu);
							itemPedido.setSequenciaNumeroPedido(cursor.getInt(cursor.getColumnIndex("sequencia_numero")));
							itemPedido.setNumeroPedido(cursor.getInt(cursor.getColumnIndex("numero")));
							
							// Unlike listaItemPedidos, expiry rows are read for the plu across all
							// selected orders, not only the first.
							Cursor cursorValidade = database.rawQuery("Select * from validade_produto where "+
																		  "codigo_loja = ? and "+
																		  "plu = ?"+
																		  "  and numero || sequencia_numero "+
																		  "in"+"(" +"'"+pedidoSelecionado.getNumerosPedidos().toString().replaceAll("[^0-9,]", "").replace(",", "','")+"'"+")"+
																		  "  ORDER BY data_validade", 
																		  new String[]{String.valueOf(pedidoSelecionado.getLoja()), String.valueOf(itemPedido.getCodigoPlu())});
							
							if(cursorValidade.getCount()==0 && itemPedido.getQuantidadeConferida() > 0){
								itemPedido.setDataInderminada(true);
							}else{
								if(cursorValidade.moveToFirst()){
									do{
										itemPedido.getValidades().add(new Validade(
												cursorValidade.getLong(cursorValidade.getColumnIndex("id_validade_produto")),
												new Date(cursorValidade.getLong(cursorValidade.getColumnIndex("data_validade"))), 
												cursorValidade.getString(cursorValidade.getColumnIndex("lote")), 
												cursorValidade.getDouble(cursorValidade.getColumnIndex("quantidade_conferida"))
										));
									}while(cursorValidade.moveToNext());
								}
							}
							
							cursorValidade.close();
							
						}
					}
				}while(cursor.moveToNext());
				
			}
			
			cursor.close();
			
			
			if(itemPedido!=null){
				itemPedidos.add(itemPedido);
			}
			
			List<Integer> lista = new ArrayList<Integer>();
			
			// Display strings are cut at the first '-', so "1502-2" gives 1502; a string without
			// '-' makes indexOf return -1 and substring throw.
			for (String numero : pedidoSelecionado.getNumerosPedidosExbicao()) {
				lista.add(Integer.parseInt(numero.substring(0, numero.indexOf("-"))));
			}
			
			produtoRecebido.setNumerosPedidosSelecionado(lista);
			
			List<Integer> listaSec = new ArrayList<Integer>();
			
			// These keys must be plain digits such as "15022", or Integer.parseInt throws
			// NumberFormatException.
			for (String numero : pedidoSelecionado.getNumerosPedidos()) {
				listaSec.add(Integer.parseInt(numero));
			}
			
			produtoRecebido.setNumerosSecPedidosSelecionado(listaSec);
			
			produtoRecebido.setItemPedidos(itemPedidos);
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}

		return produtoRecebido;
	}

	/**
	 * Deletes the item's expiry rows for its plu under its order number in the store, matching
	 * every sequencia_numero of that number.
	 */
	public void deletarDataValidade(int codigo_loja, ItemPedido itemPedido) {
		
		database = dbHelper.getWritableDatabase();
		
		try{
	
			database.delete("validade_produto", "codigo_loja = ? and " +
																	"numero = ? and " +
																	"plu = ?", new String[] { String.valueOf(codigo_loja), String.valueOf(itemPedido.getNumeroPedido()), String.valueOf(itemPedido.getCodigoPlu())});
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}
	
	/**
	 * Runs the same delete for each item of the list, opening and closing a handle per item.
	 */
	private void deletarDataValidade(int codigo_loja, List<ItemPedido> listaItemPedido) {
		
		try{
			for (ItemPedido itemPedido : listaItemPedido) {
				database = dbHelper.getWritableDatabase();
				database.delete("validade_produto", "codigo_loja = ? and " +
																	   "numero = ? and " +
																	   "plu = ?", new String[] { String.valueOf(codigo_loja), String.valueOf(itemPedido.getNumeroPedido()), String.valueOf(itemPedido.getCodigoPlu())});
				database.close();
			}
		}catch(SQLiteException ex){
			throw new RuntimeException(ex);
		}finally{
			database.close();
		}
		
	}	

}
