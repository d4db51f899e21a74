/*
 * Parses a VAST XML string into its version attribute and one VastAd per Ad child of the root
 * element. The DOM parser is set up to refuse external entities and external DTDs. Each VastAd
 * receives this tag, the optional parent ad from a wrapper, the shared XPath and its own node. The
 * list is filled once in the constructor and exposed only read-only.
 */
package com.renlarix.vast.player.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.vo.VastAd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One VAST document: its version and its Ad elements. A tag reached through a wrapper keeps the
 * wrapper's ad as the parent of its ads.
 */
public class VastTag {

    @Nullable
    private final String version;
    @NonNull
    private final List<VastAd> ads = new ArrayList<>();

    public VastTag(@NonNull final String xml, @Nullable final VastAd parentAd)
            throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections with the text next to them, so a value split across
        // CDATA comes back as one text node.
        factory.setCoalescing(true);
        // Each feature is set on its own through trySetFeature, so a parser lacking one still
        // parses instead of failing the whole tag.
        trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        final XPath xPath = XPathFactory.newInstance().newXPath();
        final Node vastNode = (Node) xPath.evaluate("/VAST", document, XPathConstants.NODE);
        // "/VAST" matches only a root element named VAST, so any other root throws here before any
        // ad is read.
        if (vastNode == null) {
            throw new IllegalArgumentException("Not a VAST document");
        }
        version = VastUtils.getStringNodeAttribute("version", vastNode);
        // The relative path selects only direct Ad children of the root. No Ad elements leaves the
        // ad list empty, with no error.
        final NodeList adNodes = (NodeList) xPath.evaluate("Ad", vastNode, XPathConstants.NODESET);
        for (int i = 0; i < adNodes.getLength(); i++) {
            ads.add(new VastAd(this, parentAd, xPath, adNodes.item(i)));
        }
    }

    private static void trySetFeature(@NonNull final DocumentBuilderFactory factory,
                                      @NonNull final String name, final boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (final ParserConfigurationException e) {
            // Feature not supported by this parser implementation.
        }
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    @NonNull
    public List<VastAd> getAds() {
        // Callers get a view they cannot modify; it reflects the same list this tag holds.
        return Collections.unmodifiableList(ads);
    }
}
