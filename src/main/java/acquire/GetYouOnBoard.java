/*
 * Runs a chat bot in a game room that gathers players who say JOIN into a waiting list, each under
 * a derived "_"-prefixed account. loop signs in or creates a game, and jogoCriado reads the chat
 * and answers JOIN, UNJOIN and BLOCK. join opens a side tab to log in or register the account,
 * then adds it to fila. getFila picks a block-free group from fila, and exactly four names start
 * goGame. Block pairs persist in blocks.txt in the working directory, which block, isBlocked and
 * getBlocks share.
 */
package acquire;

import renrenix.local.bot.SeleniumBot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.RegexMatch;
import softlenz.util.Str;

public class GetYouOnBoard {

	public static final String SENHA = "CHANGE_ME" ;
	public static final String USUARIO_GYOB = "GetYouOnBoard" ;
	private WebDriver driver ; 
	JavascriptExecutor js;
	public static boolean headless = false ; 

	/**
	 * Same lookup as in BobX: the first existing chromedriver path wins, and only the last two
	 * paths set headless.
	 */
	protected static void setDriver() {
		if( new File ( "C:\\_\\chromedriver85.exe" ).exists() ) {
			System.setProperty("webdriver.chrome.driver","C:\\_\\chromedriver85.exe");
			System.setProperty("webdriver.gecko.driver","C:\\_\\geckodriver.exe");
			System.setProperty("webdriver.edge.driver","C:\\_\\msedgedriver.exe");
		}
		else
			if( new File ( "chromedriver85.exe" ).exists() ) {
				System.setProperty("webdriver.chrome.driver","chromedriver85.exe");
				System.setProperty("webdriver.gecko.driver","geckodriver.exe");
				System.setProperty("webdriver.edge.driver","msedgedriver.exe");
			}
			else
				if( new File ( "chromedriver" ).exists() ) {
					System.setProperty("webdriver.chrome.driver","chromedriver");
					headless = true ;
				}
				else
					if( new File ( "/home/ubuntu/lib/chromedriver" ).exists() ) {
						System.setProperty("webdriver.chrome.driver","/home/ubuntu/lib/chromedriver");
						headless = true ;
					}
		
		System.out.println( "****  chromedriver = " + System.getProperty("webdriver.chrome.driver")) ;
  	}	  
 
	public static void main(final String[] args) throws InterruptedException, IOException {
	      new GetYouOnBoard() ;
	}
	
	
	File fProfileGYOB = new File ( "C:\\_\\acquireGYOB-chrome-profile" ) ;  
	
	public GetYouOnBoard() throws InterruptedException, IOException {
		
		// The fixed profile directory keeps the bot's Chrome profile and cookies between runs.
		if( ! fProfileGYOB.exists() )
			Files.createDirectories ( fProfileGYOB.toPath() ) ;
		
		ChromeOptions options = new ChromeOptions() ;
		options.addArguments("user-data-dir=" + fProfileGYOB.getAbsolutePath() ) ;
		
		System.out.println( "user-data-dir=" +  fProfileGYOB.getAbsolutePath() ) ;
		
		final String proxy = System.getProperty("renrenix.acquire.proxy", "203.0.113.23:8080")  ;
		
		// Setting renrenix.acquire.proxy to an empty string starts Chrome without a proxy.
		if( ! proxy.isEmpty() ) {
			options.addArguments("--proxy-server=" + proxy) ;
		}
		
		
		System.out.println( "iniciando driver" ) ;
		
		driver = new ChromeDriver(options) ;
		
	    System.out.println( "driver iniciado" ) ;
	    
	    js = (JavascriptExecutor) driver;
	
	    System.out.println( "navegando para o acquire" ) ;
	    
	    driver.get(GetYouOnBoard.URL_BASE) ;

	    // No-op dialog handlers keep alerts and prompts from blocking WebDriver; they hold only
	    // for this page load.
	    js.executeScript("window.onbeforeunload = function() {};");      
	    js.executeScript("window.alert = function() {};");
	    js.executeScript("window.prompt = function() {};");

	    loop() ;
	}

	
	private static final String URL_BASE = System.getProperty("renrenix.acquire.url", "https://acquire.example/") ;
	
	public void loop() throws InterruptedException {
		
		// At most 99 passes run. Each pass either creates a game and runs jogoCriado, or tries to
		// log in.
		int c = 0 ; 
		while(true) {
			
			try {
				if( ++c >= 100 )
					break ;
					
				
				WebElement create = SeleniumBot.getFirst(driver, By.id("button-create-game"));
				if( create != null && create.isDisplayed() ) 
				{
					
					WebElement qtd = driver.findElement(By.id("cg-max-players"));
					// sendKeys types "1" into the max-players field before the game is created.
					qtd.sendKeys ("1") ;
					create.click();
					
					// jogoCriado returns only after an accepted JOIN, so the next pass looks for
					// the create button again and sets up a new game.
					jogoCriado() ; 
				}
				else {
					// The result is ignored; the next pass checks the page again.
					fazLogin(USUARIO_GYOB, SENHA) ;
				}
				
			}catch( Exception e )
			{
				// Exceptions thrown out of jogoCriado also land here, for example when the
				// game-chat element is gone.
				e.printStackTrace();
				Thread.sleep(2000) ;
			}
		}
		
	}
		
    /**
     * Polls the game chat without end, re-reading the whole history on each pass. ultimoProcessado
     * is the index of the last chat div handled, so each message is acted on once. Only an
     * accepted JOIN returns; lookups outside the per-message try throw out to loop.
     */
    private void jogoCriado() throws InterruptedException, IOException {
    	int ultimoProcessado = -1 ;
    	boolean instrui = true ; 
    	while( true ) {

        	System.out.print( "." ) ;
        	
        	// instrui starts true and is set again when someone enters, so every newcomer sees the
        	// command list.
        	if( instrui ) {
        		Thread.sleep( 500 ) ;
        		sayAtGameChat( "Say 'JOIN' and I will get you to a board after we get 4 players" ) ;
        		sayAtGameChat( "Say 'UNJOIN' to give up from next game" ) ;
        		sayAtGameChat( "Say 'LINE' to display who's on the line for next game" ) ;
        		sayAtGameChat( "Say 'BLOCK <id/ip>' and I will not allow a player to join your games (ex: 'BLOCK xxxxx')" ) ;
        		sayAtGameChat( "Say 'BLOCK' to see your block list" ) ;
        		instrui = false ;
        	}
        	
    		WebElement chatDiv = driver.findElement( By.id("game-chat") ) ;
    		
    		if( chatDiv != null ) {
    			
    			WebElement chatHist = SeleniumBot.getFirst( chatDiv, By.className("chat-history") ) ;
    			List<WebElement> list = SeleniumBot.getList( chatHist, By.tagName("div") ) ;
    			
    			for( int i = ultimoProcessado + 1 ; i < list.size() ; i++ ) {
    				// The index advances before the message is read, so a message that throws is
    				// skipped rather than retried.
    				ultimoProcessado = i ; 
    				try {
    					WebElement w = list.get( i ) ;
    	    			
    	    			WebElement spanUsuario = SeleniumBot.getFirst( w, By.className("username") ) ;
    	    			WebElement spanMsg = SeleniumBot.getFirst( w, By.className("chat-message-contents" ) ) ;

    	    			if( spanUsuario == null )
    	    				continue ;
    	    			
    	    			String usuario = spanUsuario.getText() ;
    	    			
    	    			// Skipping the bot's own lines keeps it from reacting to its own
    	    			// instructions.
    	    			if( usuario.equals( GetYouOnBoard.USUARIO_GYOB ) )
    	    				continue ;
    	    			
    	    			// A line with a username but no message contents is a system notice.
    	    			// "entered the game" makes the next pass repeat the instructions.
    	    			if( spanMsg == null ) {
    	    				String s = w.getText() ;
    	    				
    	    				if( s.contains( "entered the game" ) ) {
    	    					instrui = true ;
    	    				}
    	    				continue ; 
    	    			}
    	    			
    	    			// A null IP makes join refuse the player.
    	    			String ip = getUsuarioIp( usuario ) ;
    	    			
    	    			String msg = spanMsg.getText() ;
    	    			System.out.println( "\n" + usuario + "@" + ip + " > " + msg ) ;
   	    					
    	    			// UNJOIN is tested first because it also contains "JOIN". The list stores
    	    			// the name with its "_" prefix.
    	    			if( msg.toUpperCase().contains( "UNJOIN" ) ) {
    	    				fila.remove( "_" + usuario ) ;
    	    				sayAtGameChat( "User '_" + usuario + "' is out of the waiting list." ) ;
    	    			}else
    	    			if( msg.toUpperCase().contains( "JOIN" ) && msg.length() < 10 ) {
    	    				
    	    				// JOIN counts in any letter case, but only in messages shorter than
    	    				// ten characters, so "join" inside a longer sentence is ignored.
    	    				if( join( usuario, ip ) ) {
    	    					
    	    					if( fila.size() > 0 ) {
    	    						sayAtGameChat( "Current waiting list is:" ) ;
    	    						int c = 1 ;
    	    						for( String s : fila )	{
    	    							// Each waiting entry is checked against the speaker; the
    	    							// note shows which of the two blocked the other.
    	    							String blocked = isBlocked(s,usuario) ;
    	    							sayAtGameChat( (c++) + " - '" + s + "' " + (blocked != null ? blocked : "" ) ) ;
    	    						}
    	    						
    	    						// Only when exactly four mutually unblocked names come back
    	    						// does a game start; those four leave fila, and anyone else
    	    						// keeps their place.
    	    						String[] ff = getFila() ;
    	    						if( ff.length == 4 ) {
    	    							goGame( ff ) ;
    	    							fila.removeAll( Arrays.asList( ff ) ) ;
    	    						}
    	    						else {
    	    							sayAtGameChat( "I will be waiting for other players in another game." ) ;
    		    						sayAtGameChat( "Please go back to the Lobby and wait for the game to be created." ) ;
    	    						}
    	    		    			
    	    					}
    	    					
    	    	    			// After any accepted JOIN the bot leaves this game and returns to
    	    	    			// loop.
    	    	    			leaveGame();
    	    	    			return ; 							
    	    				}
    	    			
    	    			}else
    	    				if( msg.toUpperCase().startsWith("BLOCK") ) {
    	    					
    	    					// The pattern needs a word, whitespace and an argument. A bare
    	    					// "BLOCK" fails to match and lists the speaker's blocks instead,
    	    					// while "BLOCK Rook" captures "Rook".
    	    					RegexMatch r = new RegexMatch(msg, "\\w+\\s+(\\S+.*)") ;
    	    					if( !r.matched() ) {
    	    						String[] ss = getBlocks( usuario ) ; 
        	    					if( ss.length > 0 ) {
        	    						sayAtGameChat( "Your block list now:" ) ;
        	    						for( String s : ss )	{
        	    							sayAtGameChat( s ) ;
        	    						}
        	    						sayAtGameChat( "To unblock someone, say 'UNBLOCK id/ip'" ) ;
        	    					}
        	    					
        	    					sayAtGameChat( "To block someone, say 'BLOCK id/ip' (ex: 'BLOCK Rook', 'BLOCK 203.0.113.35')") ;
    	    					}
    	    					else {
    	    						String u = r.get(0) ;
    	    						
    	    						// The speaker is recorded without the "_" prefix, matching how
    	    						// getBlocks is queried.
    	    						block( usuario, u ) ;
    	    						
    	    						String[] ss = getBlocks( usuario ) ;
    	    						sayAtGameChat( "Your block list now:" ) ;
    	    						for( String s : ss )	{
    	    							sayAtGameChat( "'" + s + "'" ) ;
	    	    					}
    	    						sayAtGameChat( "To unblock someone, say 'UNBLOCK " + u + "'" ) ;
    	    					}
    	    				}
    				}
    				catch( Exception e ) {
    					// A message that fails is printed and the scan moves on.
    					e.printStackTrace() ;
    					System.out.print( " e "); 
    				}
    			}
    		}
    	}  
    }

	/**
	 * The waiting list of "_"-prefixed names in join order; join's contains check keeps out
	 * duplicates.
	 */
	private ArrayList<String> fila = new ArrayList<>() ; 
    
	static {
		setDriver() ;
	}

    /**
     * Only announces the chosen names in the chat.
     */
    private void goGame(String[] ff) {
    	sayAtGameChat( "Creating game with users: " + Arrays.toString(ff) ) ;
	}

	
	/**
	 * Walks fila in order and keeps a name only when it has no block, in either direction, with a
	 * name already kept; kept names build up as a newline-joined string. Example: for fila [_A,
	 * _B, _C] with the line "B\tA" in blocks.txt, _A is kept, _B is rejected and _C is kept. The
	 * empty check skips the single blank element that splitting yields before anything is kept.
	 */
	private String[] getFila() throws IOException {
    	String x = "" ;
    	String delim = "" ; 
		for( String u1 : fila ) {
			String[] ss = x.split( "\n" ) ;
			boolean blocked = false ; 
			for( String u2 : ss ) {
				if( !u2.isEmpty() && isBlocked( u1, u2 ) != null ) {
					blocked = true ;
					break ;
				}
			}
			if( ! blocked ) {
				x = x + delim + u1 ;
				delim = "\n" ; 
			}
		}
		return x.split( "\n" ) ;
	}


	/**
	 * Names are upper-cased so blocks ignore case. Each entry is appended as "\n" + USER + "\t" +
	 * TARGET, and the file is created if absent. An identical entry already present means nothing
	 * is written, so "BLOCK ann" twice from Rook stores "\nROOK\tANN" once.
	 */
	private void block( String usuario, String u ) throws IOException {
		usuario = usuario.toUpperCase() ;
		u = u.toUpperCase() ;
    	File f = new File( "blocks.txt" ) ;
    	String x = "" ;
    	if( f.exists() )
    	{
    		x = FileUtil.loadTextFile( "blocks.txt" ) ;
    		if( x.contains( "\n" + usuario + "\t"+u ) )
    			return ; 
    	}
    	x = x + "\n" + usuario + "\t" + u ;
		FileUtil.saveTextFile( "blocks.txt", x ) ;
	}

	
    private String isBlocked( String usuario, String u ) throws IOException {
    	// the waiting list holds "_" + name; the block list, the names themselves
    	usuario = usuario.toUpperCase().replaceFirst( "^_", "" ) ;
    	// Because every entry begins with "\n", a check only matches a name at the start of an
    	// entry; "ANN\tROOK" will not match a stored "JOANN\tROOK".
    	u = u.toUpperCase().replaceFirst( "^_", "" ) ;
    	// Without blocks.txt nothing counts as blocked and null is returned.
    	File f = new File( "blocks.txt" ) ;
    	
    	String x = "" ;
    	if( f.exists() )
    	{
    		x = FileUtil.loadTextFile( "blocks.txt" ) ;
    		if( x.contains( "\n" + usuario + "\t"+u ) )
    			return usuario + " blocked " + u ;
    		if( x.contains( "\n" + u + "\t"+usuario ) )
    			return u + " blocked " + usuario ;
    		
    		return null ;
    	}
    	
    	return null ; 
	}
    
    /**
     * Returns the targets of entries whose speaker part equals the upper-cased name. The blank
     * first element, which comes from every entry starting with a newline, is skipped by the
     * isEmpty check.
     */
    private String[] getBlocks( String usuario) throws IOException {
	    	usuario = usuario.toUpperCase() ;

	    	File f = new File( "blocks.txt" ) ;
	    	if( !f.exists() )
	    		return new String[0] ;
	    	
	    	String x = FileUtil.loadTextFile( "blocks.txt" ) ;
	    	String[] ss = x.split( "\n" ) ;
	    	x = "" ;
	    	String delim = "" ; 
	    	for( String s : ss ) {
	    		if( !s.isEmpty() ) {
	    			if( s.startsWith( usuario + "\t" ) ) {
	    				x = x + delim + s.substring( (usuario+"\t").length() ) ;
	    				delim = "\n" ; 
	    			}
	    		}
	    	}
	    	
	    	return x.split("\n") ;  
    }
    
    public void sayAtGameChat( String msg ) {
		// findElement throws when the chat input is absent, so the failure reaches the caller;
		// RETURN sends the typed text.
		WebElement chatInput = driver.findElement(By.cssSelector("input[placeholder='Game Chat']")) ;
		if( chatInput != null ) {
			chatInput.sendKeys( msg ) ;
			chatInput.sendKeys( Keys.RETURN ) ;				
		}
	}


	/**
	 * Returns true when the player is, or already was, on the waiting list, and false for a
	 * missing IP, a refusal or a failed registration. The account name is "_" plus the chat name,
	 * and its password comes from getSenha.
	 */
	private boolean join(String usuario, String ip) throws IOException, InterruptedException {
		
		if( ip == null )
			return false ;		

		System.out.println( "\nJOIN: " + usuario + " - " + ip ) ;
		
		KillLenz.loadMataquem() ;
		// KillLenz reloads its data first, then its two checks can each refuse the name/IP pair
		// with a chat reply.
		if( KillLenz.ehPrincipal( usuario, ip ) ) {
			sayAtGameChat( "Fuck-off " + usuario ) ;
			return false ; 
		}
		if( KillLenz.ehSempre( usuario, ip ) ) {
			sayAtGameChat( "You punishment doesn't allow it " + usuario ) ;
			return false ;
		}
		
		usuario = "_" + usuario ;
		
		String senha = getSenha(usuario) ;
		System.out.println( usuario ) ;
		
		// A player already waiting still gets true, so the caller prints the list again.
		if( fila.contains( usuario ) ) {
			sayAtGameChat( "You are already on the waiting list." ) ;
			return true ;
		}

		// Opens a new tab, switches to the last handle and loads the site there, leaving the game
		// tab's chat untouched.
		js.executeScript( "window.open()"); 
		ArrayList<String> tabs = new ArrayList<String> (driver.getWindowHandles());
		driver.switchTo().window(tabs.get(tabs.size()-1));
		driver.get( URL_BASE ) ;
		
		
		// An existing account logs straight in with the derived password.
		if( fazLogin( usuario, senha ) ) {
			js.executeScript( "window.close()");
			tabs = new ArrayList<String> (driver.getWindowHandles());
			driver.switchTo().window(tabs.get(0));
			
			fila.add( usuario ) ; 
			sayAtGameChat( "User '" + usuario + "' will be used. When I have 4 players, the game will be created." );
			sayAtGameChat( "Keep your eye on the Lobby and login after that." );
			sayAtGameChat( "If you don't remember the password, say 'PASSWORD' when you are alone with me." ) ;

			return true ; 
		}
		
		// login failed: create the user with its password
		boolean criou ;
		try {
			// When login fails, the set-password form registers the account. The password goes in
			// twice, ENTER submits, and a fresh login one second later confirms it worked.
			WebElement loginInput = SeleniumBot.getFirst( driver, By.id("set-password-form-username")) ;
			loginInput.sendKeys( usuario ) ;
			
			WebElement passInput1 = SeleniumBot.getFirst( driver, By.id("set-password-form-password")) ;
			passInput1.sendKeys( senha ) ;

			WebElement passInput2 = SeleniumBot.getFirst( driver, By.id("set-password-form-password-repeat")) ;
			passInput2.sendKeys( senha  ) ;
			
			passInput2.sendKeys( Keys.ENTER ) ;

			Thread.sleep(1000) ;

			criou = fazLogin( usuario, senha ) ;
		} catch( Exception e ) {
			// the tab is closed below all the same
			e.printStackTrace() ;
			criou = false ;
		}
		
		// Every outcome closes the side tab and switches back to the first handle so later chat
		// calls reach the game window.
		if( criou ) {
			js.executeScript( "window.close()");
			tabs = new ArrayList<String> (driver.getWindowHandles());
			driver.switchTo().window(tabs.get(0));
			
			fila.add( usuario ) ; 
			sayAtGameChat( "When I have 4 players, the game will be created. Please wait and login." );
			
			if( estamosSo( usuario ) ) {
				sayAtGameChat( "User '" + usuario + "' was created and the password is '" + senha + "'." );
			}
			else {
				sayAtGameChat( "User '" + usuario + "' was created and I cannot tell you the password right now because we are not alone. Please join next game with me to get your passoword saying 'PASSWORD'." ) ;
			}
			
			return true ; 
		}
		else {
			js.executeScript( "window.close()");
			tabs = new ArrayList<String> (driver.getWindowHandles());
			driver.switchTo().window(tabs.get(0));
			
			sayAtGameChat( "It was not possible to create a user for you: '" + usuario + "'." );
			return false ; 
		}
	}
	

	private boolean estamosSo(String usuario) {
	
		WebElement gameState = SeleniumBot.getFirst(  driver, By.className("game-state") ) ;
    	
    	WebElement state = SeleniumBot.getFirst( gameState, By.className("header") ) ;
    	String s = state.getText() ;
    	
    	RegexMatch r = new RegexMatch( s, ".*\\#(\\d+)\\:" ) ;
    	s = r.get( 0 ) ;
    	
		return false ;
	}

	// password derived from the first and last three characters of the user name
	private String getSenha( String usuario ) {
		// Names shorter than three characters get "00" added, so "_a" becomes "_a00" and then
		// "_a0a00". For "_alice" the six characters encode to "X2FsaWNl"; six ASCII bytes always
		// give eight Base64 characters, so the last eight are the whole encoding. The same name
		// always gives the same password, which lets join log back in later.
		if( usuario.length() < 3 )
			usuario = usuario + "00" ;
		usuario = Str.left(usuario, 3) + Str.right(usuario, 3) ;
		String x = Base64.getEncoder().encodeToString(usuario.getBytes()) ;
		return Str.right(x, 8) ; 
	}

	public String getUsuarioIp( String usuario ) {
    	
    	WebElement w = driver.findElement(By.id("show-lobby"));
    	if( w != null ) {
    		// A space press selects the show-lobby control when it is not already selected, so the
    		// lobby's player list is on the page.
    		if( !w.isSelected() ) {
    			w.sendKeys(" ");
    		}
    	}
    	
    	String ip = null ; 
    	List<WebElement> list = driver.findElements( By.className("player") ) ;
    	// A player matches only on exact text equality. The IPv4 address is taken from the
    	// parentheses at the end of its title attribute.
    	for( WebElement divPlayer : list ) {
    		try {
    			
				String u = divPlayer.getText() ;
				if( !usuario.equals( u ) )
					continue ;
				
				String s = divPlayer.getAttribute("title") ;
		    	RegexMatch r = new RegexMatch( s, ".*\\((\\d+\\.\\d+\\.\\d+\\.\\d+)\\)" ) ;
				if( r.matched() ) {	    					
					ip = r.get(0) ; 
					break ;
				}
			} catch (Exception e) {

			}
		}
    	
    	if( ip == null ) {
    		// When no lobby player matches, the watchers' divs are searched the same way; the
    		// result stays null when the name is found nowhere.
    		List<WebElement> listWatchers = driver.findElements( By.className("watchers" ) ) ;
    		for( WebElement divWatcher : listWatchers ) {
    			if( ip != null )
    				return ip ;

	    		try {
	    			List<WebElement> list1 = SeleniumBot.getList( divWatcher, By.tagName("div") ) ;
	    			for( WebElement divPlayer : list1 ) {
	    	    		try {
	    	    			
	    					String u = divPlayer.getText() ;
	    					if( usuario.equals( u ) )
	    					{
	    						String s = divPlayer.getAttribute("title") ;
	    				    	RegexMatch r = new RegexMatch( s, ".*\\((\\d+\\.\\d+\\.\\d+\\.\\d+)\\)" ) ;
	    						if( r.matched() ) {	    					
	    							ip = r.get(0) ; 
	    						}
	    						break ;
	    					}
	    				} catch (Exception e) {

	    				} 
	    			}
				} catch (Exception e) {

				}
	    	}
    		return ip;
    	}	
		return ip ;
    }
    
	

	/**
	 * Same steps as in BobX. In join it runs in the side tab: any failure on submit tries
	 * leaveGame and gives false, and success waits one second and gives true.
	 */
	public boolean fazLogin( String usuario, String pass ) throws InterruptedException
	{
		try {
			WebElement loginInput = driver.findElement(By.id("login-form-username"));
			
			if(loginInput != null ) {
				
				System.out.println();
				System.out.println( Datetime.nowYYYY_MM_DD_HH_MM_SS() + " Login: " + usuario ) ;
				System.out.println();
				
				WebElement passInput = driver.findElement(By.id("login-form-password"));
	
				js.executeScript( "arguments[0].value=arguments[1];" , loginInput, usuario) ;
				js.executeScript( "arguments[0].value=arguments[1];" , passInput, pass) ;
	
				
				try {
					WebElement enter = driver.findElement(By.cssSelector("#login-form > input:nth-child(3)"));
					enter.click();
	
					WebElement w = SeleniumBot.getFirst( driver, By.id("login-error-message") ) ; 
					if( w != null && w.isDisplayed() ) {
						if( w.getText().contains("assword" ) ) {
							return false ;
						}
					}
					
				}catch( Exception e )  {
					Thread.sleep(1000);
					if( ! leaveGame() ) {
						System.out.println( "Erro no login" ) ;
					}
					return false ;
				}
				Thread.sleep(1000);
				
				return true ;
			}
		}catch( Exception e ) {
			e.printStackTrace();
		}
		return false ;
	}
	
	
	
	/**
	 * True only when the leave-game button was found and clicked; any exception gives false.
	 */
	public boolean leaveGame() {
		
		try {
			WebElement leave = driver.findElement(By.id("button-leave-game")) ;
			 
			if( leave == null )
				return false ;
			 
			leave.click() ;
			 
		} catch( Exception e ) {
			return false ; 
		}
		
		return true ;
	}
	
}
