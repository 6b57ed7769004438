/*
 * Prints a line when constructed and from getHello, which returns a fixed HTML heading.
 */
package burger.pgfs;

public class Hello
{
public Hello()
	{
	System.out.println("Hello-class constructed");
	}
public String getHello()
	{
	System.out.println("getHello();");
	return("<H1>HELLO</H1>");
	}
}
