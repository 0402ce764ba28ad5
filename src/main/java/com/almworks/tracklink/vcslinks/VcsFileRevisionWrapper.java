/*
 * Wraps a file-history revision together with its file and project, passing revision metadata
 * straight through. Content is loaded at most once per wrapper. The flag is guarded by the
 * wrapper's lock, so loadContent and getContent can share one load, and a failed load is retried
 * on the next call. getContent reports a VcsException during loading as an IOException.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Date;

public class VcsFileRevisionWrapper implements VcsFileRevision {
    private final VirtualFile myFile;
    private final Project myProject;
    private final VcsFileRevision myRevision;
    private boolean isContenLoaded = false;

    public VcsFileRevisionWrapper(VirtualFile file, Project project, VcsFileRevision revision) {
        myFile = file;
        myProject = project;
        myRevision = revision;
    }

    /**
     * The flag is set only after loadContent returns, so a failure leaves it false.
     */
    private synchronized void checkLoading() throws VcsException {
        if (!isContenLoaded) {
            myRevision.loadContent();
            isContenLoaded = true;
        }
    }


    public VcsRevisionNumber getRevisionNumber() {
        return myRevision.getRevisionNumber();
    }

    public String getBranchName() {
        return myRevision.getBranchName();
    }

    public Date getRevisionDate() {
        return myRevision.getRevisionDate();
    }

    public String getAuthor() {
        return myRevision.getAuthor();
    }

    public String getCommitMessage() {
        return myRevision.getCommitMessage();
    }

    public void loadContent() throws VcsException {
        checkLoading();
    }

    public byte[] getContent() throws IOException {
        try {
            checkLoading();
        } catch (VcsException e) {
            throw new IOException("Content loading failed");
        }
        return myRevision.getContent();
    }

    public VirtualFile getFile() {
        return myFile;
    }

    public Project getProject() {
        return myProject;
    }

    public String toString() {
        return String.valueOf(myRevision);
    }

}
