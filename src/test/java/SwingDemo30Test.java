/*
 * Drives the application's window through its Swing components and checks what it shows against
 * rows read straight from the database. Each test resets the data, starts the app, then finds the
 * table, filter field, form fields and combo by type, parent and background colour. Presses, row
 * clicks and edits run on the event thread through invokeAndWait or onEdt, so each check sees the
 * GUI after the triggered handlers finish. Table and database rows are both flattened to
 * pipe-joined strings so the two lists compare directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Starts the real window against the real database pippo, reset from schema.sql before each test. */
class SwingDemo30Test {
    /**
     * Ordering by id lets table rows and database rows be compared position by position.
     */
    static final String ALL = "SELECT id, nome, email, tipoutente, codtipoutente FROM utenti2 ORDER BY id";
    JFrame frame;
    JTable tab;
    JTextField filtro, nome, cognome, email;
    JComboBox<?> combo;

    @BeforeEach
    void start() throws Exception {
        // The whole script goes through a single execute call, so the driver must accept several
        // statements in one string.
        try (InputStream in = getClass().getResourceAsStream("/schema.sql");
             Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        SwingDemo30.main(new String[0]);
        // The lookup is queued on the event thread, so it runs after any work main has already
        // posted there.
        SwingUtilities.invokeAndWait(() -> {
            // The isDisplayable check skips frames disposed by earlier tests, which
            // Frame.getFrames still returns; if none matches, frame stays null and the lookups
            // below throw.
            for (Frame f : Frame.getFrames())
                if (f.isDisplayable() && "Una semplice swing application".equals(f.getTitle())) frame = (JFrame) f;
            tab = find(frame, JTable.class).get(0);
            // Takes the first text field whose parent is the content pane itself, which excludes
            // the fields nested in panels.
            filtro = find(frame, JTextField.class).stream()
                    .filter(t -> t.getParent() == frame.getContentPane()).findFirst().get();
            // The edit form is the first panel with a yellow background; get throws
            // NoSuchElementException if there is none.
            JPanel yellow = find(frame, JPanel.class).stream()
                    .filter(p -> Color.YELLOW.equals(p.getBackground())).findFirst().get();
            List<JTextField> fields = find(yellow, JTextField.class); // nome, cognome, email, then the combo's editor
            nome = fields.get(0);
            cognome = fields.get(1);
            email = fields.get(2);
            combo = find(yellow, JComboBox.class).get(0);
        });
    }

    @AfterEach
    void dispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposing every window, including a dialog left open by a failed test, keeps the
            // next test's confirm from finding a stale dialog.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    void startShowsUsersByIdAndTypesInCombo() throws Exception {
        assertEquals(db(ALL), table());
        // Index 0 is the single-space entry, which fill uses where a test wants no type.
        assertEquals(List.of(" ", "Amministratore", "Utente", "Ospite"), onEdt(() -> {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i));
            return items;
        }));
    }

    @Test
    void clickOnRowFillsFields() throws Exception {
        // Clicking two rows in turn checks that the second click replaces the first one's values,
        // and the expected count of 4 checks that no combo item is added.
        click(1);
        click(2);
        assertEquals(List.of("id=3", "Luca", "Bianchi", "luca.bianchi@example.it", "Utente", 4), onEdt(() -> List.of(
                filtro.getText(), nome.getText(), cognome.getText(), email.getText(), combo.getSelectedItem(), combo.getItemCount())));
    }

    @Test
    void pulisciMascheraEmptiesFields() throws Exception {
        click(0);
        press("Pulisci Maschera");
        assertEquals("||", fields());
    }

    @Test
    void cancellaTuttoEmptiesTableOnly() throws Exception {
        click(0);
        press("Cancella tutto");
        assertEquals(List.of(), table());
        assertEquals("||", fields());
        // The database keeps all four reset users; only the view is emptied.
        assertEquals(4, db(ALL).size());
    }

    @Test
    void ricaricaTabellaReloadsFromDatabase() throws Exception {
        press("Cancella tutto");
        SwingUtilities.invokeAndWait(() -> nome.setText("x"));
        press("Ricarica Tabella");
        assertEquals(db(ALL), table());
        assertEquals("||", fields());
    }

    @Test
    @Timeout(30) // a failed insert leaves an error dialog open
    void aggiungiRecordInsertsNextId() throws Exception {
        fill("Paolo", "Gialli", "paolo@example.it", 3);
        press("Aggiungi record");
        // Id 5 follows the four reset rows; the expected row holds the surname in the tipoutente
        // column and combo index 3 in codtipoutente.
        assertEquals("5|Paolo|paolo@example.it|Gialli|3", db(ALL).get(4));
        assertEquals(db(ALL), table());
        try (Connection c = connect(); Statement s = c.createStatement()) { s.execute("DELETE FROM utenti2"); }
        // The form still holds the same values, so with the table emptied directly the next id is
        // expected to start at 1.
        press("Aggiungi record");
        assertEquals(List.of("1"), ids(db(ALL)));
    }

    @Test
    void modificaRecordAfterClickChangesOnlySelectedUser() throws Exception {
        fill("Sara", "Blu", "sara.blu@example.it", 1);
        press("Aggiungi record");
        List<String> expected = db(ALL);
        // Only name and email are edited, so the surname and type code expected for id 2 are its
        // own values reloaded into the form by the click.
        expected.set(1, "2|Sarah|sara@nuovo.it|Neri|2");
        click(1);
        SwingUtilities.invokeAndWait(() -> { nome.setText("Sarah"); email.setText("sara@nuovo.it"); });
        press("Modifica record");
        assertEquals(expected, db(ALL));
        assertEquals(expected, table());
    }

    @Test
    void cancellaRecordDeletesSelectedUserAfterYes() throws Exception {
        click(2);
        // The expected ids show that removal follows the selected row, id 3, rather than the name
        // typed afterwards.
        SwingUtilities.invokeAndWait(() -> nome.setText("Mario"));
        confirm("Cancella record", 0);
        assertEquals(List.of("1", "2", "4"), ids(db(ALL)));
        assertEquals(db(ALL), table());
    }

    @Test
    void cancellaRecordKeepsUsersOnNoOrWithoutSelection() throws Exception {
        click(2);
        // Answer 1 is the dialog's second button, used here as No; after that, Yes with no row
        // selected must still leave all four users.
        confirm("Cancella record", 1);
        click(-1);
        SwingUtilities.invokeAndWait(() -> nome.setText("Mario"));
        confirm("Cancella record", 0);
        assertEquals(4, db(ALL).size());
    }

    @Test
    void ricercaRecordFiltersEachFieldAndType() throws Exception {
        // Each search empties the other fields and resets the combo to index 0, so one criterion
        // applies per press; the button text has two spaces and must match exactly.
        fill("AR", "", "", 0);
        press("Ricerca  record");
        assertEquals(List.of("1", "2"), ids(table()));
        fill("", "BIAN", "", 0);
        press("Ricerca  record");
        assertEquals(List.of("3"), ids(table()));
        fill("", "", "Verdi", 0);
        press("Ricerca  record");
        assertEquals(List.of("4"), ids(table()));
        fill("", "", "", 2);
        press("Ricerca  record");
        assertEquals(List.of("2", "3"), ids(table()));
    }

    @Test
    void ricercaRecordWithQuoteFindsOnlyThatName() throws Exception {
        fill("D'Amico", "Neri", "d@example.it", 1);
        press("Aggiungi record");
        // A lowercase term with an apostrophe must match only the added user.
        fill("d'a", "", "", 0);
        press("Ricerca  record");
        assertEquals(List.of("5"), ids(table()));
    }

    @Test
    void typedTypeIsAddedToCombo() throws Exception {
        Object last = onEdt(() -> {
            // The cast assumes the combo is editable with a text field as its editor.
            JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
            editor.setText("Consulente");
            // postActionEvent calls the field's action listeners right away, so the next line
            // already sees their effect.
            editor.postActionEvent();
            return combo.getItemAt(combo.getItemCount() - 1) + "|" + combo.getSelectedItem();
        });
        assertEquals("Consulente|Consulente", last);
    }

    // --- helpers ---

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/pippo", "postgres", "<password>");
    }

    static List<String> db(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) rows.add(String.join("|", r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5)));
        }
        return rows;
    }

    List<String> table() throws Exception {
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < tab.getRowCount(); i++)
                rows.add(String.join("|", (String) tab.getValueAt(i, 0), (String) tab.getValueAt(i, 1),
                        (String) tab.getValueAt(i, 2), (String) tab.getValueAt(i, 3), (String) tab.getValueAt(i, 4)));
            return rows;
        });
    }

    static List<String> ids(List<String> rows) {
        List<String> ids = new ArrayList<>();
        // The pipe is escaped because split takes a regex, where a bare pipe matches the empty
        // string.
        for (String r : rows) ids.add(r.split("\\|")[0]);
        return ids;
    }

    String fields() throws Exception {
        return onEdt(() -> nome.getText() + "|" + cognome.getText() + "|" + email.getText());
    }

    void fill(String n, String c, String e, int type) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            nome.setText(n);
            cognome.setText(c);
            email.setText(e);
            // An index outside the combo's items throws IllegalArgumentException.
            combo.setSelectedIndex(type);
        });
    }

    /** Selects a row (or clears the selection for -1) and sends the table a mouse click. */
    void click(int row) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The selection is set explicitly, since the click point (5,5) does not pick the row;
            // the event goes synchronously to the table's listeners.
            if (row < 0) tab.clearSelection(); else tab.setRowSelectionInterval(row, row);
            tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
    }

    JButton button(String text) throws Exception {
        // Matches the exact button text; NoSuchElementException if no button has it.
        return onEdt(() -> find(frame, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
    }

    void press(String text) throws Exception {
        JButton b = button(text);
        // invokeAndWait returns only after the button's action listeners have run.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    /** Presses a button that opens a confirm dialog, then the dialog's button at the given index. */
    void confirm(String text, int answer) throws Exception {
        JButton b = button(text);
        // invokeLater is used because a modal dialog would block doClick until it closes, and this
        // thread must stay free to answer it.
        SwingUtilities.invokeLater(b::doClick);
        JDialog dialog = null;
        // Polls every 100 ms up to 100 times; if no dialog shows, d is null and the lookup below
        // throws on the event thread.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
        }
        JDialog d = dialog;
        // Buttons are indexed in the dialog's component order.
        SwingUtilities.invokeAndWait(() -> find(d, JButton.class).get(answer).doClick());
        // The empty task waits until the event thread has handled the events queued before it, so
        // the checks see the result of the answer.
        SwingUtilities.invokeAndWait(() -> {});
    }

    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first in component order, so a container's own matches come before those nested in
        // it.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        // invokeAndWait throws an Error if called from the event thread, so onEdt must be called
        // from the test thread.
        SwingUtilities.invokeAndWait(future);
        // get rethrows any exception from the task wrapped in ExecutionException.
        return future.get();
    }
}
