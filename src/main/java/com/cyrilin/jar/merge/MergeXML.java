/*
 * Merges several XML documents into one DOM by copying the elements found along a slash-separated
 * tag path into a main document. The first document given to merge becomes the main document, and
 * each later one contributes its matching elements. mergeFiles parses each file, feeds the
 * documents to one instance in order, then writes the main document to a file. The only shared
 * state is mainDom, so writeAsXML needs at least one prior merge.
 */
package com.cyrilin.jar.merge;

import com.tplus.transform.util.StringUtils;
import com.tplus.transform.util.xml.DOMUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MergeXML
{
  /**
   * Target of every merge; null until the first document arrives, which is adopted whole.
   */
  Document mainDom;

  public MergeXML()
  {
  }
  public void merge(InputStream is, String paths[]) throws ParserConfigurationException, SAXException, IOException
  {
    merge(createDocument(is), paths);
  }
  public void merge(Document document, String[] paths)
  {
    // The first document's paths are ignored, so merging A, B, C keeps A and adds matches from B
    // and C.
    if (mainDom == null)
    {
      mainDom = document;
      return;
    }
    for (int j = 0; j < paths.length; j++)
    {
      String path = paths[j];
      merge(document, path);
    }
  }
  public void merge(Document document, String mergePath)
  {
    Element mainRootElm = mainDom.getDocumentElement();
    Element rootElm = document.getDocumentElement();
    // The first component must equal the incoming root tag or the document adds nothing; the main
    // root's tag is not checked.
    String[] paths = StringUtils.split(mergePath, '/');
    String rootPath = paths[0];
    if (rootElm.getTagName().equals(rootPath))
    {
      Element currentElm = rootElm;
      Element currentMainElm = mainRootElm;
      // Trace for "config/beans/bean": if main has a beans element, both documents descend into
      // their first beans, and every incoming bean is appended under main's beans. If main has
      // none, all incoming beans elements go under main's root instead.
      for (int i = 1; i < paths.length; i++)
      {
        String path = paths[i];
        boolean lastComponent = (i == (paths.length - 1));
        // getElementsByTagName searches all descendants, not only children, so a component can
        // match at any depth.
        NodeList currentList = currentElm.getElementsByTagName(path);
        NodeList currentMainList = currentMainElm.getElementsByTagName(path);
        if (currentList.getLength() == 0)
        {
          // no nodes to merge
          return;
        } else
        {
          // Matches are appended at the last component, or where the main dom has none, which ends
          // the path. Otherwise the path descends into the first match of each document.
          if (lastComponent || currentMainList.getLength() == 0)
          {
            // append all matching nodes under the current main element
            for (int j = 0; j < currentList.getLength(); j++)
            {
              Node item = currentList.item(j);
              // A node from another document cannot be appended directly, so a deep copy owned by
              // mainDom is made first.
              Node frag = createFragment(item, mainDom);
              currentMainElm.appendChild(frag);
            }
            return;
          }
          currentMainElm = (Element)currentMainList.item(0);
          currentElm = (Element)currentList.item(0);
        }
      }
    }
  }
  public String writeAsXML() throws TransformerException
  {
    return DOMUtil.convertDocToXml(mainDom);
  }
  public void writeAsXML(String xmlFile) throws IOException, TransformerException
  {
    // FileWriter encodes with the platform default charset.
    BufferedWriter out = new BufferedWriter(new FileWriter(xmlFile));
    try
    {
      String xmlOutput = DOMUtil.convertDocToXml(mainDom);
      out.write(xmlOutput);
    } finally
    {
      out.flush();
      out.close();
    }
  }

  public static List loadXMLs(List files) throws IOException, ParserConfigurationException, SAXException
  {
    List doms = new ArrayList();
    for (int i = 0; i < files.size(); i++)
    {
      String s = (String)files.get(i);
      Document document = createDocument(s);
      doms.add(document);
    }
    return doms;
  }

  /**
   * Expects the path, then the output file, then the input files; the two leading removals leave
   * only inputs, and fewer than two arguments throws.
   */
  public static void cmtmain(String[] args) throws IOException, ParserConfigurationException, SAXException, TransformerException
  {
    String path = args[0];
    String outFile = args[1];
    List files = new ArrayList(Arrays.asList(args));
    files.remove(0);
    files.remove(0);
    mergeFiles(files, outFile, new String[]{path});
  }
  public static void mergeFiles(List files, String outFile, String[] paths) throws IOException, ParserConfigurationException, SAXException, TransformerException
  {
    List doms = loadXMLs(files);
    MergeXML mergeXML = new MergeXML();
    for (int i = 0; i < doms.size(); i++)
    {
      Document document = (Document)doms.get(i);
      mergeXML.merge(document, paths);
    }
    mergeXML.writeAsXML(outFile);
  }

  private static Node createFragment(Node someNode, Document dest)
  {
    return dest.importNode(someNode, true);
  }

  /**
   * The stream is closed even when parsing fails.
   */
  public static Document createDocument(String fileName) throws SAXException, IOException, ParserConfigurationException
  {
    BufferedInputStream is = new BufferedInputStream(new FileInputStream(fileName));
    try
    {
		return createDocument(is);
    } finally
    {
      is.close();
    }
  }
    
  public static Document createDocument(InputStream is) throws SAXException, IOException, ParserConfigurationException
  {
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, tag names are compared with their prefixes exactly as written.
    docBuilderFactory.setNamespaceAware(false);
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    InputSource inputSource = new InputSource(is);
    // Every external entity, such as a DOCTYPE's DTD, resolves to empty input, so nothing outside
    // the stream is read.
    docBuilder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
          java.io.IOException
      {
        return new InputSource(new StringReader(""));
      }
    });
    return docBuilder.parse(inputSource);
  }
  

}
