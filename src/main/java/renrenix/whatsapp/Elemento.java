/*
 * Describes a page element by tag, class, text and tree position through chainable setters that
 * each return this. byClassName turns the stored class into a Selenium locator.
 */
package renrenix.whatsapp;

import org.openqa.selenium.By;

public class Elemento {
	public String tagName = "";
	public String className = "";
	public String classes = "";
	public int filhos;
	public String xpath = "";
	public int i;
	public String text = "";
	public String cod = "";
	public int descendentes;
	public int nivel;
	
	public Elemento setTag(String s) {
		this.tagName = s;
		return this;
	}
	
	public boolean isImgUsuario() {
		if (tagName.equalsIgnoreCase("img")) {
			// True only for img tags whose text is an http URL of the pattern shown carrying a
			// "&u=" parameter.
			return this.text.matches("http.*whatsapp.com.*\\&u\\=.*");
		} else {
			return false;
		}
	}

	public Elemento setClasse(String s) {
		this.className = s;
		return this;
	}
	public Elemento setClasses(String s) {
		this.classes = s;
		return this;
	}

	public Elemento setFilhos(int size) {
		this.filhos = size;
		return this;
	}
	public Elemento setNivel(int nivel) {
		this.nivel = nivel;
		return this;
	}
	
	/**
	 * Adds to the running count instead of replacing it.
	 */
	public Elemento addDescendentes(int i) {
		this.descendentes += i;
		return this;
	}
	
	public Elemento setText(String s) {
		this.text = s;
		return this;
	}
	public Elemento setXPath(String s) {
		this.xpath = s;
		return this;
	}
	public Elemento setCod(String s) {
		this.cod = s;
		return this;
	}

	public Elemento setI(int i) {
		this.i = i;
		return this;
	}
	
	public By byClassName() {
		// For several classes, the XPath matches only elements whose class attribute equals the
		// whole string. For example, tag "span" with "a b" gives .//span[(@class = 'a b')].
		if (className.contains(" ")==false) {
			return By.className(className);
		} else {
			// By.className não aceita classes compostas
			return By.xpath(".//"+tagName+"[(@class = '"+className+"')]");
		}
	}

	@Override
	public String toString() {
		return tagName+" - "+className+" - "+text;
	}
}
