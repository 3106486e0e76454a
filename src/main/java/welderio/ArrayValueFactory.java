/*
 * Supplies a table column's cell value from one fixed position of each row, where a row is an
 * array. The index is fixed at construction and can be set from FXML through its named argument.
 */
package welderio;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class ArrayValueFactory<T> implements Callback<TableColumn.CellDataFeatures<T[], T>, ObservableValue<T>>{
    private final int index;

    public ArrayValueFactory(@NamedArg("index") int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<T[], T> cdf) {
        try {
            // An index outside the row, whether past its end or negative, yields null instead of
            // an exception.
            T val = cdf.getValue()[index];
            if (val instanceof ObservableValue) {
                return (ObservableValue) val;
            } else {
                // Plain values are wrapped in a read-only property; values that are already
                // observable are passed through so the cell follows their changes.
                return new ReadOnlyObjectWrapper(val);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // return null return value, which indicates no observable value.
            return null;
        }
    }
}
