/*
 * Pairs a fixed name with a value that can be replaced later.
 */
package unnamed;

  public final class NamedValue{
  	  public final String name;
  	  /**
  	   * The value is public and mutable; setValue only assigns it.
  	   */
  	  public String value;
  	  public NamedValue(String name, String value){
  		this.name = name;
  		this.value = value;  
  	  }
  	  
  	  public final void setValue(String newValue) {
  	    this.value = newValue;
  		 
  	  }
  	  
  	  public final String getName(){
  		return this.name;  
  	  }
  	  		
  	}
