/*
 * Models one node of an Atom feed tree. Each node has its own text fields, a list of typed links
 * and optional author, content, dcterms and category records. It also holds its children and a
 * reference back to its father. AtomNode holds index constants into the entry_nodes and body_nodes
 * name tables, plus the MIME types for links. The scalar setters keep the first non-empty value,
 * so repeated calls leave the first one in place.
 */
package com.fenrora.library;

import android.text.TextUtils;

import com.fenrora.api.tree.TreeNode;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class AtomTree implements TreeNode<AtomTree>,Serializable{
	private static final long serialVersionUID = -3219829511057366623L;

	public interface AtomNode {
		/**
		 * Each int is the index of its element name in entry_nodes, e.g. dcterms_issued is 12 and
		 * entry_nodes[12] is dcterms:issued, so the constants and the table must change together.
		 */
		int id              = 0;
		int icon            = 1;
		int link            = 2;
		int feed            = 3;
		int entry           = 4;
		int title           = 5;
		int author          = 6;
		int rights          = 7;
		int summary         = 8;
		int content         = 9;
		int updated         = 10;
		int subtitle        = 11;
		int dcterms_issued  = 12;
		int dcterms_source  = 13;
		int dcterms_language= 14;
		int uri             = 15;
		int name            = 16;
		int email           = 17;
		int rel             = 18;
		int type            = 19;
		int href            = 20;
		int label           = 21;
		int term            = 22;
		int scheme          = 23;
		int category        = 24;
		
		/**
		 * The body_ indices point into the separate body_nodes table, so body_content is 3 while
		 * content is 9, and body_nodes[3] is content.
		 */
		int body_link            = 0;
		int body_entry           = 1;
		int body_author          = 2;
		int body_content         = 3;
		int body_category        = 4;
		int body_dcterms_issued  = 5;
		int body_dcterms_source  = 6;
		int body_dcterms_language= 7;
		
		String Profile = "Profile";
		String[] entry_nodes = {"id","icon","link","feed","entry",
				                "title","author","rights",
				                "summary","content","updated",
				                "subtitle","dcterms:issued","dcterms:source",
				                "dcterms:language","uri","name",
				                "email","rel","type",
				                "href","label","term",
				                "scheme","category"};
		String[] body_nodes = {"link","entry","author","content",
				               "category","dcterms:issued","dcterms:source",		
				               "dcterms:language"};
		/**
		 * getLink compares these without regard to case; an epub, mobi, pdf or html link makes a
		 * node without children a leaf.
		 */
		String link_type_atom  = "application/atom+xml";
		String link_type_epub  = "application/epub+zip";
		String link_type_pdf   = "application/pdf";
		String link_type_mobi  = "application/x-mobipocket-ebook";
		String link_type_text  = "text/html";
		String link_type_jpeg  = "image/jpeg";
		String link_type_png   = "image/png";
		String content_type_text  = "text";
		String opensearch_totalResults = "opensearch:totalResults";
		String opensearch_itemsPerPage = "opensearch:itemsPerPage";
		String free = "free";
	}
	
	/**
	 * These holders start with empty strings rather than null; AtomContent's type alone starts as
	 * text.
	 */
	public static class AtomAuthor implements Serializable{
		private String uri  = "";
		private String name = "";
		private String email= "";
		public String getEmail() {
			return email;
		}
		public String getName() {
			return name;
		}
		public String getUri() {
			return uri;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}		
	}
	public static class AtomCategory implements Serializable{
		private static final long serialVersionUID = 6735596928054515688L;
		private String scheme = "";
		private String label  = "";
		private String term  = "";
		public String getLabel() {
			return label;
		}
		public String getScheme() {
			return scheme;
		}
		public String getTerm() {
			return term;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public void setScheme(String scheme) {
			this.scheme = scheme;
		}
		public void setTerm(String term) {
			this.term = term;
		}
	}
	public static class AtomContent implements Serializable{
		private static final long serialVersionUID = -7853915866512303715L;
		private String type = "text";
		private String content = "";
		public String getContent() {
			return content;
		}
		public String getType() {
			return type;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public void setType(String type) {
			this.type = type;
		}
	}
	public static class AtomDcterms implements Serializable{
		private String source = "";
		private String issued = "";
		private String language = "";
		public String getIssued(){
			return issued;
		}
		public String getLanguage(){
			return language;
		}
		public String getSource(){
			return source;
		}
		public void setIssued(String issued){
			this.issued = issued;
		}
		public void setLanguage(String language){
			this.language = language;
		}
		public void setSource(String source){
			this.source = source;
		}
	}
	public static class AtomLink implements Serializable{
		private static final long serialVersionUID = 8972959507706661278L;
		private String type = "";
		private String href = "";
		private String rel = "";
		private String title = "";
		public String getHref() {
			return href;
		}
		public String getRel() {
			return rel;
		}
		public String getTitle() {
			return title;
		}
		public String getType() {
			return type;
		}
		public void setHref(String href) {
			this.href = href;
		}
		public void setRel(String rel) {
			this.rel = rel;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * id, icon, title, subtitle and updated start empty while rights and summary start null;
	 * TextUtils.isEmpty treats both the same way in the setters.
	 */
	private String id = "";
	private String icon = "";
	private String rights;
	private String summary;
	private String title = "";
	private String subtitle = "";
	private String updated = "";
	private URI    baseUri;
	/**
	 * Links stay in insertion order, and getLink returns the first one whose type matches.
	 */
	private ArrayList<AtomLink> links = new ArrayList<AtomLink>();
	private ArrayList<AtomTree> children = new ArrayList<AtomTree>();
	/**
	 * addChild sets this. A node with no father is the root, and setChildren assigns a list
	 * without setting father on its members.
	 */
	private AtomTree father;
	private AtomAuthor author;
	private AtomContent content;
	private AtomDcterms  dcterms;
	private AtomCategory category;

	
	/**
	 * The father is set before the child is added, so getFather and isRoot are correct for nodes
	 * added this way; a child added under two parents keeps only the last one.
	 */
	@Override
	public void addChild(AtomTree child) {
		child.setFather(this);
		children.add(child);
	}
	public void addLinks(AtomLink link){
		links.add(link);
	}
	
	@Override
	public void clear() {
		children.clear();
		
	}
	
	@Override
	public void deleteChild(int location) {
		
		// A negative or out-of-range location is ignored here, while getChild passes its index
		// straight to ArrayList.get.
		if(children!=null && children.size()>0  &&  location>=0 && location <children.size() )
			children.remove(location);
	}
	public AtomAuthor getAuthor() {
		return author;
	}
	public URI getBaseUri() {
		return baseUri;
	}
	public AtomCategory getCategory() {
		return category;
	}
	@Override
	public AtomTree getChild(int location) {
		return children.get(location);
	}
	@Override
	public int getChildCount() {
		return children.size();
	}
	/**
	 * Returns the live list, so a child added through it skips addChild and gets no father.
	 */
	public ArrayList<AtomTree> getChildren() {
		return children;
	}
	public AtomContent getContent() {
		return content;
	}
	
	public AtomDcterms getDcterms() {
		return dcterms;
	}
	@Override
	public AtomTree getFather() {
		return father;
	}
	public String getIcon() {
		return icon;
	}
	public String getId() {
		return id;
	}
	/**
	 * type must be non-null, since equalsIgnoreCase is called on it; for example, APPLICATION/PDF
	 * matches a link typed application/pdf.
	 */
	public AtomLink getLink(String type){
		Iterator<AtomLink> iterator = links.iterator();
		while(iterator.hasNext()){
			AtomLink link = iterator.next();
			if(type.equalsIgnoreCase(link.getType())){
				return link;
			}
		}
		return null;
	}
	public ArrayList<AtomLink> getLinks(){
		return links;
	}
	public String getRights() {
		return rights;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public String getSummary() {
		return summary;
	}
	public String getTitle() {
		return title;
	}
	public String getUpdated() {
		return updated;
	}
	@Override
	public boolean hasChild() {
		return (children.size()>0);
	}
	
	@Override
	public boolean isLeaf() {
		// A node with children is never a leaf. A node without children whose links are only atom
		// or image types is not a leaf either, so isLeaf and hasChild can both return false.
		boolean isleaf = false;
		if(children.size() > 0){
			isleaf = false;
		}else{
      if(getLink(AtomNode.link_type_epub) != null){
    	  isleaf = true;
      }else if(getLink(AtomNode.link_type_mobi) != null){
    	  isleaf = true;  
      }else if(getLink(AtomNode.link_type_pdf) != null){
    	  isleaf = true;  
      }else if(getLink(AtomNode.link_type_text) != null){
    	  isleaf = true;  
      }
		}
		return isleaf;
	}
	@Override
	public boolean isRoot() {
		return (father==null) ? true:false;
	}
	public void setAuthor(AtomAuthor author) {
		this.author = author;
	}
	public void setBaseUri(URI baseUri) {
		this.baseUri = baseUri;
	}
	/**
	 * No-op: the level passed in is not stored.
	 */
	@Override
	public void setCacheMaxLevel(int maxLevel) {
		
	}
	public void setCategory(AtomCategory category) {
		this.category = category;
	}
	public void setChildren(ArrayList<AtomTree> children) {
		this.children = children;
	}
	public void setContent(AtomContent content) {
		this.content = content;
	}
	public void setDcterms(AtomDcterms dcterms) {
		this.dcterms = dcterms;
	}
	@Override
	public void setFather(AtomTree father) {
		this.father = father;
	}
	/**
	 * The first non-empty value wins: setIcon("a") then setIcon("b") leaves a, while a null or
	 * empty first value lets the next call replace it. The setters below follow the same rule.
	 */
	public void setIcon(String icon) {
		if(TextUtils.isEmpty(this.icon))
			this.icon = icon;
	}
	public void setId(String id) {
		if(TextUtils.isEmpty(this.id))
			this.id = id;
	}
	public void setRights(String rights) {
		if(TextUtils.isEmpty(this.rights))
			this.rights = rights;
	}
	
	public void setSubtitle(String subtitle) {
		if(TextUtils.isEmpty(this.subtitle))
			this.subtitle = subtitle;
	}
	public void setSummary(String summary) {
		if(TextUtils.isEmpty(this.summary))
			this.summary = summary;
	}
	public void setTitle(String title) {
		if(TextUtils.isEmpty(this.title))
			this.title = title;
	}
	public void setUpdated(String updated) {
		if(TextUtils.isEmpty(this.updated))
			this.updated = updated;
	}
	
	
	/**
	 * Does nothing, so children stay in insertion order whatever comparator is passed.
	 */
	@Override
	public void sort(Comparator<AtomTree> comparator) {
		
	}


}
