/*
 * Builds a Swing window for viewing and editing rows of the utenti2 table over JDBC. The
 * constructor places a table, text fields, an editable combo box and buttons at fixed coordinates.
 * It wires listeners that read the form, run INSERT, UPDATE, DELETE or filtered SELECT statements,
 * and then call aggtab to refill the table from a query. aggcombo fills the combo box once at
 * startup from tipoutente, and the combo's selected index is what gets stored as codtipoutente.
 * Each database action opens and closes its own connection, and the listeners share state only
 * through the local components they capture.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class SwingDemo30 {
    /**
     * Every component is a local variable that the anonymous listeners capture, which compiles
     * because none of them is ever reassigned.
     */
    SwingDemo30() {
	JFrame f = new JFrame("Una semplice swing application");
	f.setSize(800, 900);
	f.setLocation(50, 50);
	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	// With a null layout nothing positions components automatically, so each one needs an explicit
	// size and location or it is drawn with zero size.
	f.setLayout(null);
	f.getContentPane().setBackground(Color.BLUE);
	String url="jdbc:postgresql://localhost:5432/pippo";
	String user="postgres";
	String password="<password>";
        // This placeholder row never appears, because aggtab sets the row count to 0 before adding
        // query results; if the query fails, the table is simply left empty.
        Object[][] data = {
            {"0","0","0","0","0"}
        };
        String[] columnNames = {"Nome","Cognome","Email","TipoUtente","Cod.Tipo.Utente"};
	DefaultTableModel modello_tabella = new DefaultTableModel(data, columnNames);
	JTable tab = new JTable(modello_tabella);
	aggtab(tab,"SELECT id, nome, email, tipoutente, codtipoutente  FROM utenti2 order by id;");


    //filtro
    JTextField filtroled = new JTextField(20);
    // Receives "id=" plus the id of a clicked row, so it shows which record the form was loaded
    // from.
    filtroled.setSize(200, 30);
    filtroled.setLocation(50, 460);

    // TextFields
    JTextField nome_tabled = new JTextField(20);
    nome_tabled.setSize(200, 30);
    nome_tabled.setLocation(0, 60);

    JTextField cognome_tabled = new JTextField(20);
    cognome_tabled.setSize(200, 30);
    cognome_tabled.setLocation(0, 110);

    JTextField Email_tabled = new JTextField(20);
    Email_tabled.setSize(200, 30);
    Email_tabled.setLocation(0, 160);

    // Creazione del pannello
    JPanel panel = new JPanel();
    panel.setSize(400, 250);
    // Child coordinates are relative to this panel, so the nome field at (0,60) ends up at
    // (50,560) in the frame.
    panel.setLocation(50, 500);
    panel.setBackground(Color.YELLOW); // Colore di sfondo per il pannello

    // Aggiunta di un'etichetta al pannello
    JLabel messaggio = new JLabel("Questo è un pannello!");
    messaggio.setSize(200, 30);
    messaggio.setLocation(0, 10);

    // Impostare il layout nullo per il pannello
    panel.setLayout(null);

    // Creazione della combobox
    String[] tipo = {" "};
    JComboBox<String> cbtab = new JComboBox<>(tipo);
    cbtab.setSize(200, 30);
    cbtab.setLocation(0, 200);
	// Being editable, the combo fires comboBoxChanged when the user types, which the listener
	// below relies on.
	cbtab.setEditable(true);
    aggcombo(cbtab,"");
    cbtab.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
			// Verifica se un elemento è selezionato tramite la digitazione
			if (e.getActionCommand().equals("comboBoxChanged")) {
				String selectedItem = (String) cbtab.getEditor().getItem();
				// The cast holds because building a JComboBox from an array gives it a
				// DefaultComboBoxModel; getIndexOf returns -1 only for text not already in the
				// list, so typed values are appended once and never duplicated.
				if (((DefaultComboBoxModel) cbtab.getModel()).getIndexOf(selectedItem) == -1) {
					cbtab.addItem(selectedItem);
				}
				cbtab.setSelectedItem(selectedItem);

			}
        }
		
    });

    // Aggiunta degli elementi al pannello
    panel.add(messaggio);

    // Aggiunta degli elementi al pannello
    panel.add(nome_tabled);
    panel.add(cognome_tabled);
    panel.add(Email_tabled);
    panel.add(cbtab);

    tab.addMouseListener(new MouseListener() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // The selection is updated on mouse press, so by the time the click arrives the
            // clicked row is already selected; -1 means no row.
            int riga = tab.getSelectedRow();
            if (riga != -1) {
                String cella = tab.getValueAt(riga, 0).toString();
                filtroled.setText("id="+cella);
                String cella1 = tab.getValueAt(riga, 1).toString();
                nome_tabled.setText(cella1);
                String cella2 = tab.getValueAt(riga, 2).toString();
                Email_tabled.setText(cella2);
                // Column 3, tipoutente, is loaded into the cognome field, and the insert and
                // update statements write that field back into tipoutente.
                String cella3 = tab.getValueAt(riga, 3).toString();
                cognome_tabled.setText(cella3);
                String cella4 = tab.getValueAt(riga, 4).toString();
                // The stored code is used directly as a combo index; for example "2" selects the
                // second loaded type name. A non-numeric value throws NumberFormatException, and a
                // number outside the item range throws IllegalArgumentException.
                cbtab.setSelectedIndex(Integer.parseInt(cella4));
            }
        }

        @Override public void mousePressed(MouseEvent e) {}
        @Override public void mouseReleased(MouseEvent e) {}
        @Override public void mouseEntered(MouseEvent e) {}
        @Override public void mouseExited(MouseEvent e) {}
    });
    // Creazione di una JScrollPane e aggiunta della tabella
    JScrollPane scrollPane = new JScrollPane(tab);
    scrollPane.setSize(400, 400);
    scrollPane.setLocation(50,50);
    // Aggiunta del bottone sulla finestra principale

	//pulisci maschera
	JButton bottoneclean = new JButton("Pulisci Maschera");
	bottoneclean.setSize(200, 30);
	bottoneclean.setLocation(500, 50);
	bottoneclean.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// Passing null empties the fields; the combo box and the id filter field keep their
			// values.
			nome_tabled.setText(null);
			Email_tabled.setText(null);
			cognome_tabled.setText(null);
		}
	});

	//Cancella tutto
	JButton bottoneDtutto = new JButton("Cancella tutto");
	bottoneDtutto.setSize(200, 30);
	bottoneDtutto.setLocation(500, 170);
	bottoneDtutto.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			DefaultTableModel modello = (DefaultTableModel) tab.getModel();
			// The count is read once before the loop because it shrinks with each removal.
			// Removing index 0 that many times empties the view, since the remaining rows shift up
			// each time. The database is not touched.
			int numero_righe = modello.getRowCount();
			for (int i = 0; i <numero_righe; i++)
			{
				modello.removeRow(0);
			}
			nome_tabled.setText(null);
			Email_tabled.setText(null);
			cognome_tabled.setText(null);
		}
	});

	//ricarica
	JButton reload_tab = new JButton("Ricarica Tabella");
	reload_tab.setSize(200, 30);
	reload_tab.setLocation(500, 210);
	reload_tab.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			aggtab(tab,"SELECT id, nome, email, tipoutente, codtipoutente  FROM utenti2 order by id;");
			nome_tabled.setText(null);
			Email_tabled.setText(null);
			cognome_tabled.setText(null);
		}
	});

	//bottone aggiungi record
	JButton bottoneaggiunta = new JButton("Aggiungi record");
	bottoneaggiunta.setSize(200, 30);
	bottoneaggiunta.setLocation(500, 260);
	bottoneaggiunta.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    int selectedIndex = cbtab.getSelectedIndex();
			// The database computes the new id as max(id)+1, and coalesce makes it 1 on an empty
			// table; for example, ids 1, 2 and 5 give 6. The combo index is an int, so it is
			// joined into the SQL text as a number.
			String query = "INSERT INTO utenti2 (id, nome, email, tipoutente, codtipoutente) SELECT coalesce(max(id),0)+1,?,?,?,"+ selectedIndex +" FROM utenti2;";
    		try (Connection connection = DriverManager.getConnection(url, user, password);
        		PreparedStatement statement = connection.prepareStatement(query)) {
            	statement.setString(1, nome_tabled.getText());
            	statement.setString(2, Email_tabled.getText());
            	statement.setString(3, cognome_tabled.getText());
            	statement.executeUpdate();
        	} catch (SQLException e) {
            	e.printStackTrace();
            	JOptionPane.showMessageDialog(null, "Errore durante la scrittura nel database: " + e.getMessage());
            	return;
		}
		// Reloading shows the inserted row with its generated id.
		aggtab(tab,"SELECT id, nome, email, tipoutente, codtipoutente  FROM utenti2 order by id;");
		nome_tabled.setText(null);
		Email_tabled.setText(null);
		cognome_tabled.setText(null);

		}
	});

	//bottone modifica record
	JButton bottonemodifica = new JButton("Modifica record");
	bottonemodifica.setSize(200, 30);
	bottonemodifica.setLocation(500, 310);
	bottonemodifica.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    int selectedIndex = cbtab.getSelectedIndex();
			int riga = tab.getSelectedRow();
			// Without a selected table row nothing happens. The row only identifies the record;
			// the new values come from the form fields and the combo box.
			if (riga == -1) return;
			String query = "update utenti2 set nome=?,email=?,tipoutente=?,codtipoutente="+selectedIndex+" where id=?;";
    		try (Connection connection = DriverManager.getConnection(url, user, password);
        		PreparedStatement statement = connection.prepareStatement(query)) {
            	statement.setString(1, nome_tabled.getText());
            	statement.setString(2, Email_tabled.getText());
            	statement.setString(3, cognome_tabled.getText());
            	// aggtab stores every cell as a String, so the id is parsed back to an int for the
            	// placeholder.
            	statement.setInt(4, Integer.parseInt(tab.getValueAt(riga, 0).toString()));
            	statement.executeUpdate();
        	} catch (SQLException e) {
            	e.printStackTrace();
            	JOptionPane.showMessageDialog(null, "Errore durante la scrittura nel database: " + e.getMessage());
            	return;
		}
		aggtab(tab,"SELECT id, nome, email, tipoutente, codtipoutente  FROM utenti2 order by id;");
		nome_tabled.setText(null);
		Email_tabled.setText(null);
		cognome_tabled.setText(null);

		}
	});

	//bottone cancella record
	JButton bottonecancella = new JButton("Cancella record");
	bottonecancella.setSize(200, 30);
	bottonecancella.setLocation(500, 360);
	bottonecancella.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {

			int riga = tab.getSelectedRow();
			// Confirmation is asked before checking the selection, so answering yes with no row
			// selected does nothing.
			int conferma = JOptionPane.showConfirmDialog(null, "Sei sicuro di voler cancellare quella riga?", "Seleziona un'opzione", JOptionPane.YES_NO_OPTION);

			// Controlla la scelta dell'utente
			if (conferma == JOptionPane.YES_OPTION) {
				if (riga != -1) {
					String query = "DELETE FROM utenti2 WHERE id=?;";
					// Prints the statement text with its placeholder still unfilled.
					System.out.println(query);
					try (Connection connection = DriverManager.getConnection(url, user, password);
						PreparedStatement statement = connection.prepareStatement(query)) {
						statement.setInt(1, Integer.parseInt(tab.getValueAt(riga, 0).toString()));
						statement.executeUpdate();
					} catch (SQLException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Errore durante la scrittura nel database: " + e.getMessage());
						return;
					}
					aggtab(tab,"SELECT id, nome, email, tipoutente, codtipoutente  FROM utenti2 order by id;");
					nome_tabled.setText(null);
					Email_tabled.setText(null);
					cognome_tabled.setText(null);
				}
			}

		}
	});

	//bottone ricerca
	JButton bottoneRicerca = new JButton("Ricerca  record");
	bottoneRicerca.setSize(200, 30);
	bottoneRicerca.setLocation(500, 420);
	bottoneRicerca.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    int selectedIndex = cbtab.getSelectedIndex();
			// gli apici vengono raddoppiati perché il testo finisce dentro la query
			String query = "select * from utenti2 where true ";
			if(!nome_tabled.getText().isEmpty()){query ="select * from utenti2 where nome ilike '%"+nome_tabled.getText().replace("'", "''")+"%' ";}
			if(!cognome_tabled.getText().isEmpty()){query +="and tipoutente ilike '%"+cognome_tabled.getText().replace("'", "''")+"%' "; }
			if(!Email_tabled.getText().isEmpty()){query +="and email ilike '%"+Email_tabled.getText().replace("'", "''")+"%' ";  }
			// Index 0 is the blank entry, so it applies no type filter.
			if(selectedIndex!=0){query +="and codtipoutente = "+ selectedIndex +" ";}
			query +="order by id;";
			aggtab(tab,query);
		}
	});
	// All components are added before setVisible, so the first paint already shows them.
	f.add(scrollPane);
	f.add(filtroled);
	f.add(bottoneclean);
	f.add(bottoneDtutto);
	f.add(reload_tab);
	f.add(bottoneaggiunta);
	f.add(bottonemodifica);
	f.add(bottonecancella);
	f.add(bottoneRicerca);
    f.add(panel);
	f.setVisible(true);
    }

/**
 * Replaces the table contents with the rows of the given query, which runs as-is with no bound
 * parameters. The query must return columns named id, nome, email, tipoutente and codtipoutente,
 * because they are read by name as Strings in that column order. If an SQLException occurs, the
 * table stays cleared and the error goes only to stderr, with no dialog. This runs on whichever
 * thread calls it, which here is the event thread, so the window waits while the query executes.
 */
public void aggtab(JTable tab, String query) {
    ((DefaultTableModel) tab.getModel()).setRowCount(0); 
    String url="jdbc:postgresql://localhost:5432/pippo";
	String user="postgres";
	String password="<password>";
    int numero_record = 0;

    try (Connection connection = DriverManager.getConnection(url, user, password);
         PreparedStatement statement = connection.prepareStatement(query);
         ResultSet resultSet = statement.executeQuery()) {

        while (resultSet.next()) {
            ((DefaultTableModel) tab.getModel()).addRow(new Object[]{
                resultSet.getString("id"),
                resultSet.getString("nome"),
                resultSet.getString("email"),
                resultSet.getString("tipoutente"),
                resultSet.getString("codtipoutente")
            });
            // Counts the rows loaded, for the console message below.
            numero_record = numero_record + 1; 
        }

        System.out.println("Record :" + numero_record);
    } catch (SQLException e) {
        System.err.println("Errore durante la lettura dal database: " + e.getMessage());
        e.printStackTrace(); 
    }
}

/**
 * Appends one item per tipoutente row, ordered by id, after any items already in the box. The list
 * is not cleared first, so calling it again would add the names a second time.
 */
public void aggcombo(JComboBox<String> cbx, String query) {
	String url="jdbc:postgresql://localhost:5432/pippo";
	String user="postgres";
	String password="<password>";
	int numero_record = 0;
	 // Overwrites the parameter, so the query passed in by the caller has no effect.
	 query = "SELECT id, nometipo FROM tipoutente order by id";

	try (Connection connection = DriverManager.getConnection(url, user, password);
		 PreparedStatement statement = connection.prepareStatement(query);
		 ResultSet resultSet = statement.executeQuery()) {

		while (resultSet.next()) {
			cbx.addItem(resultSet.getString("nometipo"));
			numero_record = numero_record + 1; 
		}

		System.out.println("Record :" + numero_record);
	} catch (SQLException e) {
		System.err.println("Errore durante la lettura dal database: " + e.getMessage());
		e.printStackTrace(); 
	}
}

    public static void main(String args[]) {
	// invokeLater builds the window on the event dispatch thread, where Swing components are meant
	// to be created and used.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    new SwingDemo30();
		}
	    });
    }
}
