/*
 * Registers, when the singleton is built, a handler under "MessageAttachmentFactory.Create". The
 * handler turns a parameter map of bytes, file path and url into a MessageAttachment and returns
 * it under the "attachment" key. The branch it takes depends on which inputs are present and on
 * whether the url mentions ".mp4".
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AttachmentFactoryRegistry {
    public final static AttachmentFactoryRegistry INSTANCE = new AttachmentFactoryRegistry();

    private int count = 0;
    public final void increment() {
        count ++;
    }
    protected AttachmentFactoryRegistry() {
        HandlerRegistry.INSTANCE.register("MessageAttachmentFactory.Create", new AttachmentFactory() {
            @Override
            public final Map<String, Object> create(Map<String, Object> params) {
                Map<String, Object> result = new HashMap<String,Object>();
                MessageAttachment attach = null;
                byte[] im = (byte[])params.get("bytes");
                String file = (String)params.get("file");
                String url = (String)params.get("url");
                // Bytes plus a url without ".mp4" make an image attachment holding those bytes.
                if (im != null && !url.contains(".mp4")) {
                    attach = new MessageAttachment(im, MediaType.IMAGE);
                    attach.setUrl((String) params.get("url"));
                } else if (url.contains(".mp4") && file == null) {
                    attach = new MessageAttachment(im, MediaType.VIDEO);
                    attach.setUrl((String) params.get("url"));
                } else if (file != null) {
                    File video = new File(file);
                    if (video.exists()) {
                        attach = new MessageAttachment(file, (int)video.length(), im);
                        attach.setUrl((String) params.get("url"));
                    }
                }
                // When no branch produced an attachment, the returned map is empty.
                if (attach != null) result.put("attachment",attach);
                return result;
            }
        });
    }
}
