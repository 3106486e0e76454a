/*
 * Lists the metadata fields a value can be assigned to; toString gives each constant's readable
 * label, e.g. ID gives "File name".
 */
package welderio;

public enum Target{
    ID("File name"), TITLE("Title"), DESCRIPTION("Description"), KEYWORDS("Keywords"), RATING("Rating"), CREATOR("Creator"), RIGHTS("Rights"), FLAG("Flag"), PRICE("Price"), USER_VARIABLE("<User variable>");
    
    private final String visibleName;
    Target(String visibleName){
        this.visibleName = visibleName;
    }
    
    @Override
    public String toString(){
        return visibleName;
    }
}
