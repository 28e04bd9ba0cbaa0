package de.talvevan.caframework;

import de.talvevan.caframework.gpl.connectionmanager.CAInputFile;

public interface OnFileStatusListener {
    /**
     *
     * @param status The result status of the respective API call.
     * @param callbackArgument The argument object which was used in the respective API call.
     * @param inputFile The InputFile object that has been used in the respective API call.
     */
	void onFileReady(CAStatus status, String callbackArgument, CAInputFile inputFile);
}
