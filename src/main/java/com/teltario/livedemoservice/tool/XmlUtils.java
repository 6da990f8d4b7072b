/*
 * Reads and writes small XML files about downloads, versions and directory listings, using DOM,
 * XPath and a pull-style XmlSerializer. Parsing and writing go through two shared static objects,
 * which callers must install with the setters before calling readXml or creatFileListXml.
 * creatFileListXml, together with the recursive ScanForxml, writes a directory tree as a flat list
 * of file elements under root. readXml reads such a list back and drops its first entry, the
 * scanned root itself. getDLandVS stands apart and flattens the download and update children of
 * one element into two maps.
 */
package com.teltario.livedemoservice.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtils {
	
	private static final String LOG_TAG = "LiveDemoSrv3:XmlUtils";
	
	/**
	 * readXml uses this without a null check; its catch turns a missing parser into an empty
	 * result.
	 */
	static XMLParser mXmlParser;
    /**
     * creatFileListXml points this at a fresh writer on each call, and ScanForxml writes into that
     * same writer.
     */
    static XmlSerializer mSerializer;
    
    public static void setXMLParser(XMLParser xmlParser){
        mXmlParser = xmlParser;
    }
    
    public static void setXmlSerializer(XmlSerializer xmlSerializer){
        mSerializer = xmlSerializer;
    }
	
	/**
	 * Keys are the element's tag name plus "_" and its id. For <app id="3"> with a child
	 * <download>u</download>, xmlResultItems gets "app_3" -> "u"; several download children share
	 * that key, so the last one wins.
	 */
	public static void getDLandVS(Element element, Map<String, String> xmlResultItems, Map<String, String> versionResultItems) throws  XPathExpressionException {
		if (element == null)
			return ;
		String id = element.getAttribute("id");
		// getAttribute returns "" for an absent attribute, and then the key gets no id suffix.
		if(id != null && !"".equals(id))
			id = "_"+id;
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Relative paths select only direct children of element.
		XPathExpression downloadExpression = xpath.compile("download");
		XPathExpression updateExpression = xpath.compile("update");

		if (downloadExpression != null) {
			NodeList nodeList = (NodeList) downloadExpression.evaluate(element,
					XPathConstants.NODESET);
			if (nodeList != null) {
				for (int j = 0; j < nodeList.getLength(); ++j) {
					String downloadURL = "";
					if (nodeList.item(j) != null)
						downloadURL = nodeList.item(j).getTextContent();
					xmlResultItems.put(element.getNodeName() + id,
							downloadURL);
				}
			}
		}
		if (updateExpression != null) {
			NodeList nodeList = (NodeList) updateExpression.evaluate(element,
					XPathConstants.NODESET);
			if (nodeList != null) {
				for (int j = 0; j < nodeList.getLength(); ++j) {
					Node node = nodeList.item(j);
					if (node != null) {
						// The cast holds because the "update" expression selects element nodes
						// only.
						Element ss = (Element) node;
						if (ss != null) {
							// An update with lan="en" files its nested texts under "app_3_en"; one
							// without lan puts its whole text under "app_3" in versionResultItems.
							String lan = ss.getAttribute("lan");
							if (lan != null && !lan.isEmpty()) {
								// getElementsByTagName searches all descendants, and only the
								// first match is used.
								NodeList versionlist = ss
										.getElementsByTagName("update");
								if (versionlist != null
										&& versionlist.getLength() > 0)
									versionResultItems.put(
											element.getNodeName() + id + "_"
													+ lan, versionlist.item(0)
													.getTextContent());
								versionlist = ss
										.getElementsByTagName("download");
								if (versionlist != null
										&& versionlist.getLength() > 0)
									xmlResultItems.put(
											element.getNodeName() + id + "_"
													+ lan, versionlist.item(0)
													.getTextContent());
							} else
								versionResultItems.put(
										element.getNodeName() + id, ss
												.getTextContent());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the text of each file element in document order except the first. On any exception
	 * it returns what was gathered so far, often an empty list.
	 */
	public static List<String> readXml(String xmlpath){
        File xmlFile=new File(xmlpath);
        List<String>fileList=new ArrayList<String>();
        try{
            Document doc = mXmlParser.getXmlFromFile(xmlFile);   
             //获取该节点下所有此标签的对象  
            if(doc==null)
                return fileList;
             
            NodeList nl= doc.getDocumentElement().getElementsByTagName("file"); 
             if(nl==null)
                return fileList;  
            
             int length=nl.getLength();
			for (int i = 0; i < length; i++) {
				// Index 0 is the root directory that ScanForxml writes first.
				if (i != 0) { // 过滤掉根目录
					String path = nl.item(i).getTextContent();
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(readXml) path=[" + path + "]");
					fileList.add(path);
				}
			}
         }catch(Exception e){
             ZLogger.e(LOG_TAG, e);
         }
         return fileList;
         
     }
    
    public static void creatFileListXml(String srcDir,String xmlPath){
        File creatFilelistxml=new File(xmlPath);
        // An existing file is left untouched, so the list is built only once per path; it is
        // rebuilt only after the file is deleted.
        if(!creatFilelistxml.exists()){
            // The whole document is built in memory first, so a failure during the scan leaves no
            // file at xmlPath.
            StringWriter writer=new StringWriter();
            try {
                mSerializer.setOutput(writer);
                mSerializer.startDocument("UTF-8",true); 
                mSerializer.startTag("", "root"); 
                ScanForxml(srcDir);
                mSerializer.endTag("","root");
                mSerializer.endDocument();
                
                FileOutputStream fileOutputStream=new FileOutputStream(xmlPath);
                try {
                    fileOutputStream.write(writer.toString().getBytes());
                } finally {
                    fileOutputStream.close();
                }
                
                
                              } catch (IllegalArgumentException e) {
                    ZLogger.e(LOG_TAG, e);
                 } catch (IllegalStateException e) {
                     ZLogger.e(LOG_TAG, e);
                } catch (IOException e) { 
                    ZLogger.e(LOG_TAG, e);
                }
        }
    }
    
    /**
     * Writes a pre-order listing: each path is emitted before its children, and recursion follows
     * subdirectories to any depth. The root entry uses the path as given, children use the
     * absolute path plus "/" plus their name. A missing path writes nothing.
     */
    public static void ScanForxml(String path) throws IllegalArgumentException, IllegalStateException, IOException{ 
        File fi=new File(path); 
        if(!fi.exists()){ 
            return; 
        }else { 
            mSerializer.startTag("", "file");
            mSerializer.text(fi.getPath());
            mSerializer.endTag("", "file");
            if(fi.isDirectory()){ 
                String [] f = fi.list();
                // list() returns null when the directory cannot be read; the directory's own entry
                // is still written.
                if(f == null || f.length ==0)
                	return;
                for(int i=0;i<f.length;i++) 
                    ScanForxml(fi.getAbsolutePath()+"/"+f[i]); 
            }else{ 
                return; 
            } 
        } 
    }
}
