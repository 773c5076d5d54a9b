/*
 * Renders the nested parts of an APDU execution request as XML fragments with the tsm prefix: a
 * CardPOR element and a CommandList of Command elements. TSM appends these fragments to one
 * StringBuilder and passes it to Generate.GenerateXml as the prebuilt node, which is inserted
 * after the root's opening tag.
 */
package com.velnenix.gxq.ca.util;

import com.velnenix.gxq.ca.nodebean.CardPOR;
import com.velnenix.gxq.ca.nodebean.CommandList;

import java.util.List;

public class NodeGenerate {
    /**
     * cardPOR must be non-null; TSM checks for null before calling.
     */
    public StringBuilder CardPORXml(CardPOR cardPOR){
        StringBuilder cardporxml=new StringBuilder();
        cardporxml.append("<tsm:CardPOR>");
        // Each child element is written only when its getter returns non-null, so a CardPOR with
        // all fields null yields just the empty wrapper element.
        if(cardPOR.getAPDUSum()!=null){
            cardporxml.append("\n"+"   <tsm:APDUSum>");
            cardporxml.append(cardPOR.getAPDUSum());
            cardporxml.append("</tsm:APDUSum>");
        }
        if(cardPOR.getLastApdu()!=null){
            cardporxml.append("\n"+"   <tsm:LastApdu>");
            cardporxml.append(cardPOR.getLastApdu());
            cardporxml.append("</tsm:LastApdu>");
        }
        if(cardPOR.getLastData()!=null){
            cardporxml.append("\n"+"   <tsm:LastData>");
            cardporxml.append(cardPOR.getLastData());
            cardporxml.append("</tsm:LastData>");
        }
        if(cardPOR.getLastApduSW()!=null){
            cardporxml.append("\n"+"   <tsm:LastApduSW>");
            cardporxml.append(cardPOR.getLastApduSW());
            cardporxml.append("</tsm:LastApduSW>");
        }
        cardporxml.append("\n</tsm:CardPOR>");
        return cardporxml;
    }
    public StringBuilder CommandListXml(List<CommandList> commandLists){
        StringBuilder commandlistxml=new StringBuilder();
        // Starts with a newline, unlike CardPORXml, so when both fragments are appended the
        // CommandList begins on its own line.
        commandlistxml.append("\n<tsm:CommandList>");
        // An empty list yields an empty CommandList element. Each entry must return a non-null
        // getCommand(); that command's null fields are skipped.
        for(int i=0;i<commandLists.size();i++){
            commandlistxml.append("\n   <tsm:Command>");
            if(commandLists.get(i).getCommand().getAppAID()!=null){
                commandlistxml.append("\n       <tsm:AppAID>");
                commandlistxml.append(commandLists.get(i).getCommand().getAppAID());
                commandlistxml.append("</tsm:AppAID>");
            }
            if(commandLists.get(i).getCommand().getAppVersion()!=null) {
                commandlistxml.append("\n       <tsm:AppVersion>");
                commandlistxml.append(commandLists.get(i).getCommand().getAppVersion());
                commandlistxml.append("</tsm:AppVersion>");
            }
            if(commandLists.get(i).getCommand().getCommandID()!=null) {
                commandlistxml.append("\n       <tsm:CommandID>");
                commandlistxml.append(commandLists.get(i).getCommand().getCommandID());
                commandlistxml.append("</tsm:CommandID>");
            }
            if(commandLists.get(i).getCommand().getOriginalSEID()!=null) {
                commandlistxml.append("\n       <tsm:OriginalSEID>");
                commandlistxml.append(commandLists.get(i).getCommand().getOriginalSEID());
                commandlistxml.append("</tsm:OriginalSEID>");
            }
            if(commandLists.get(i).getCommand().getPackageName()!=null) {
                commandlistxml.append("\n       <tsm:PackageName>");
                commandlistxml.append(commandLists.get(i).getCommand().getPackageName());
                commandlistxml.append("</tsm:PackageName>");
            }
            commandlistxml.append("\n   </tsm:Command>");
        }
        commandlistxml.append("\n</tsm:CommandList>");
        return commandlistxml;
    }

}
