/*
 * Opens a Chrome session through WebDriver and signs in to the game site as USUARIO_BOBX, then
 * stops. The static initializer picks a chromedriver binary when the class loads. The constructor
 * then builds the browser, opens URL_BASE and hands control to loop, which calls fazLogin until it
 * succeeds or the pass limit is reached. fazLogin and leaveGame rely on the driver and js fields,
 * which the constructor must set first.
 */
package acquire;

import renrenix.local.bot.SeleniumBot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.util.Datetime;

public class BobX {

	private static final String SENHA = "CHANGE_ME" ;
	private static final String USUARIO_BOBX = "BobX" ;
	private WebDriver driver ; 
	JavascriptExecutor js;
	public static boolean headless = false ; 

	/**
	 * Takes the first chromedriver found among four fixed paths, so an earlier match wins. Only
	 * the two Windows paths also set the gecko and edge drivers, and only the other two set
	 * headless. When no file exists the property stays unset and the print shows null.
	 */
	protected static void setDriver() {
		if( new File ( "C:\\_\\chromedriver87.exe" ).exists() ) {
			System.setProperty("webdriver.chrome.driver","C:\\_\\chromedriver87.exe");
			System.setProperty("webdriver.gecko.driver","C:\\_\\geckodriver.exe");
			System.setProperty("webdriver.edge.driver","C:\\_\\msedgedriver.exe");
		}
		else
			if( new File ( "chromedriver87.exe" ).exists() ) {
				System.setProperty("webdriver.chrome.driver","chromedriver87.exe");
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
	      new BobX() ;
	}
	
	
	File fProfileBobX = new File ( "C:\\_\\acquireBobX-chrome-profile" ) ;  
	
	static {
		setDriver() ;
	}
	
	public BobX() throws InterruptedException, IOException {
		
		// A fixed user-data-dir keeps the Chrome profile, and with it the site's cookies, between
		// runs; the directory is created first when it is missing.
		if( ! fProfileBobX.exists() )
			Files.createDirectories ( fProfileBobX.toPath() ) ;
		
		ChromeOptions options = new ChromeOptions() ;
		options.addArguments("user-data-dir=" + fProfileBobX.getAbsolutePath() ) ;
		
		System.out.println( "user-data-dir=" +  fProfileBobX.getAbsolutePath() ) ;

		// The proxy comes from the renrenix.acquire.proxy property or its default, and the flag is
		// always added, even for an empty value.
		options.addArguments("--proxy-server=" + System.getProperty("renrenix.acquire.proxy", "203.0.113.10:8080")) ;
		
		System.out.println( "iniciando driver" ) ;
		
		driver = new ChromeDriver(options) ;
		
	    System.out.println( "driver iniciado" ) ;
	    
	    js = (JavascriptExecutor) driver;
	
	    System.out.println( "navegando para o acquire" ) ;
	    
	    driver.get(BobX.URL_BASE) ;

	    // No-op handlers keep page dialogs from blocking later WebDriver calls; they last only for
	    // the page now loaded.
	    js.executeScript("window.onbeforeunload = function() {};");      
	    js.executeScript("window.alert = function() {};");
	    js.executeScript("window.prompt = function() {};");

	    // loop runs until it breaks, so the constructor returns only after login succeeds or the
	    // pass limit is hit.
	    loop() ;
	}

	
	private static final String URL_BASE = System.getProperty("renrenix.acquire.url", "https://acquire.example/") ;
	
	public void loop() throws InterruptedException {
		
		// The pass that raises c to 100 breaks, so at most 99 passes run. A visible create-game
		// button means the session is already signed in; such passes neither log in nor sleep, so
		// only the counter ends them.
		int c = 0 ; 
		while(true) {
			
			try {
				if( ++c >= 100 )
					break ;
					
				
				WebElement create = SeleniumBot.getFirst(driver, By.id("button-create-game"));
				if( create != null && create.isDisplayed() ) 
				{
					// already logged in: nothing to do
				}
				else {
					if( fazLogin(USUARIO_BOBX, SENHA) ) {
						break ;
					}
				}
				
			}catch( Exception e )
			{
				// A failed lookup or click is printed and followed by a two-second pause before
				// the next pass.
				e.printStackTrace();
				Thread.sleep(2000) ;
			}
		}
		
	}
		
	
	/**
	 * Sets both fields by assigning their values through JavaScript, then clicks the form's third
	 * child input. It returns false on a visible error text containing "assword", on any failure
	 * while submitting (after trying leaveGame), or when the login form is missing, since
	 * findElement then throws into the outer catch. Otherwise it waits one second and returns
	 * true.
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
	 * True only when the leave-game button was found and clicked; any exception from the lookup or
	 * click gives false.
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
