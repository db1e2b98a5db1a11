/**
 * Stand-in for the mail service the app talks to: not the real service. {@link stubs.mailserver.MailServer}
 * serves login, mail API, push tokens, contacts/profile, identity, user data, version check and
 * avatars on 127.0.0.1 (default port 8765), in memory, seeded from {@code seed.json}
 * (alice@mail.example / alice-secret, bob@mail.example / bob-secret).
 *
 * <p>Auth: every route but {@code /oauth2/*}, {@code /social/*}, {@code /avatar/*},
 * {@code /version/*} and {@code DELETE /tokens/deviceid/{id}} (200 whether or not the device was
 * registered) needs {@code Authorization: Bearer <token>} or {@code ?access_token=}; 401 when
 * missing, unknown, expired or revoked. The mailbox is the token's user; the {userId} path segment
 * is not checked (the app sends placeholders there). Folder names travel as one path segment with
 * {@code /} as {@code %2F}. Errors are {@code {"error":msg,"code":n}}.
 *
 * <p>Routes whose paths the app's code doesn't fix (chosen here; the interfaces written for the app
 * should use them):
 * <pre>
 * | call                                     | route                                                 | body / answer                                                             |
 * |------------------------------------------|-------------------------------------------------------|---------------------------------------------------------------------------|
 * | v2 ContactApiService.snapshotStream(b)   | GET    /contacts/snapshot?stream={b}                  | lines: {"seq":n}, {"group":ContactGroup}..., {"contact":Contact}..., {"eof":true} |
 * | v2 ContactApiService.syncStream(seqId)   | GET    /contacts/sync/{seqId}                         | lines: SyncResponse {"operation","contactId","contact","seq"}, seq > seqId; ReSync line when seqId is ahead of the server |
 * | v2 ContactApiService.getPic(id, w, h)    | GET    /contacts/{id}/picture?w={w}&amp;h={h}              | image bytes; 404 when none                                                |
 * | v2 ContactApiService.add(contact)        | POST   /contacts                                      | Contact JSON -> {"result":{"contact":{..,"id"}},"seqId":n}                |
 * | v2 ContactApiService.update(id, contact) | PUT    /contacts/{id}                                 | Contact JSON -> {"seqId":n,"request":contact}; {"seqId":0} for an unknown id |
 * | v2 ContactApiService.delete(id)          | DELETE /contacts/{id}                                 | {"seqId":n}; 404 for an unknown id                                         |
 * | old ContactApiService.reset()            | DELETE /contacts                                      | {"seqId":n}; empties the address book, logs a ReSync                       |
 * | v2 MapiService.createFolder(u, f)        | PUT    /mailbox/{u}/folders/{f}  (no body)            | 409 when it exists                                                        |
 * | v2 MapiService.renameFolder(u, f, upd)   | PUT    /mailbox/{u}/folders/{f}  {"name":"INBOX/new"} | subfolders follow; 400 for system folders, 409 when the name is taken     |
 * | v2 MapiService.deleteFolder(u, f)        | DELETE /mailbox/{u}/folders/{f}                       | subfolders too; 400 for system folders                                    |
 * | v2 MapiService.purgeFolder(u, f)         | DELETE /mailbox/{u}/folders/{f}/messages (no msguids) | expunges every message                                                    |
 * | VersionService.constraints()             | GET    /version/android[?versionCode=n]               | {"valid","isValid","versionCode","minVersionCode"}; code from ?versionCode or the User-Agent's "/n" tail |
 * | MessagesMove (body of .../_move)         | {"folder":"INBOX/trash","msguids":[1,2]}              | source = path folder                                                      |
 * | PurgeBatch[] (body of /mailbox/batch)    | [{"folder":"INBOX/trash","msguids":[1]}]              | without msguids: every message of the folder                                |
 * | MessageList (msguids POST, search GET)   | {"messages":[Envelope],"total":n,"state":{...}}       |                                                                           |
 * | Unsubscribe (v2 .../unsubscribe)         | {"url":"https://..."}                                 | 404 when the message has no List-Unsubscribe                              |
 * | EmailAddress (in Envelope)               | {"personal":"Name","address":"a@b"}                   | personal left out when absent                                             |
 * | Attachment (in Message)                  | {"id":int,"name","mime","size","href"}                | href: .../messages/{uid}/attachments/{id}                                 |
 * | user avatar (UserData.avatarUrl)         | GET    /api/pub/user/avatar/{id}                      | uploaded JPEG, else a generated PNG                                       |
 * | Gravatar-style avatar                    | GET    /avatar/{md5}?d={style}&amp;s={px}                 | no auth; d=404 gives 404 for unknown hashes                               |
 * | login result page                        | GET    /oauth2/done?state=..&amp;code=..                  | default redirect target (or the form's redirect_uri)                      |
 * </pre>
 *
 * <p>Fixed by the app and served as jobs.md §3 lists them: /oauth2/authorize (GET form, POST
 * username+password -> 302 with state before code), /oauth2/token (authorization_code or
 * refresh_token; the refresh token stays valid until logout; 400 otherwise), /api/pub/user/logout,
 * /api/1/user/identity/identity, /api/pub/user/data, PUT /api/pub/user/avatar, /mailbox/... (info,
 * folders, messages, raw, msguids, flags, _recent, _qsync, batch), /v2/mailbox/.../{report,notSpam,
 * blockSender,unsubscribe}, POST /message/send (multipart; 400 without a valid recipient, 413 over
 * maxMessageSize), POST /mailbox/{u}/folders/{f}/messages (draft, multipart), /tokens...,
 * /contacts/profiles...
 */
package stubs.mailserver;
