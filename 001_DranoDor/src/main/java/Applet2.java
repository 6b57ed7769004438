/*
 * Plain applet whose one method fills the first slot of a local array.
 */
import java.applet.Applet;

public class Applet2 extends Applet {
  public void blah(){
    String s[]=new String[10000];
	s[0] = new String("XX");
  }
}
