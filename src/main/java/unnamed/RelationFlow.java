/*
 * Describes a flow that links a sender BU and its object to a recipient BU, which is identified by
 * a safe ID alias key. A flow also carries a version, references, aliases, an acceptance state for
 * each side and a list of auto-accessor role IDs. Two flows are the same flow when senderBuId and
 * recipientsSafeIdAliasKey match. equals and hashCode ignore every other field, the acceptance
 * states included. setRecipientsFlowAcceptanceState is the only mutator.
 */
package unnamed;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public final class RelationFlow implements Payload {

	@JsonField(name = "sendersBUName")
	private String sendersBuName;
	@JsonField(name = "senderBUID")
	private String senderBuId;
	/**
	 * Part of the flow's identity together with senderBuId, compared through AttributeKey's own
	 * equals and hashCode.
	 */
	@JsonField(name = "recipientsSafeIDAliasKey")
	private AttributeKey recipientsSafeIdAliasKey;
	@JsonField(name = "recipientsBUName")
	private String recipientsBuName;
	@JsonField(name = "recipientsBUTown")
	private String recipientsBuTown;
	@JsonField(name = "recipientsBUID")
	private String recipientsBuId;
	@JsonField(name = "sendersObjectID")
	private String sendersObjectId;
	@JsonField(name = "sendersObjectAlias")
	private String sendersObjectAlias;
	@JsonField(name = "recipientsObjectAlias")
	private String recipientsObjectAlias;
	/**
	 * Boxed, so it can be null, and unboxing it without a check throws.
	 */
	@JsonField(name = "flowVersion")
	private Long flowVersion;
	@JsonField(name = "sendersFlowRef")
	private String sendersFlowRef;
	@JsonField(name = "sendersFlowAlias")
	private String sendersFlowAlias;
	@JsonField(name = "sendersFlowAcceptanceState")
	private String sendersFlowAcceptanceState;
	@JsonField(name = "recipientsFlowAcceptanceState")
	private String recipientsFlowAcceptanceState;
	@JsonField(name = "autoAccessorRoleIDs")
	private ArrayList<String> autoAccessorRoleIds;

	public String getSenderBuId() {
		return senderBuId;
	}

	/**
	 * Updates the recipient's acceptance state. This field plays no part in equals or hashCode, so
	 * an instance already held in a HashSet or used as a HashMap key stays findable after the
	 * change.
	 */
	public void setRecipientsFlowAcceptanceState(String recipientsFlowAcceptanceState) {
		this.recipientsFlowAcceptanceState = recipientsFlowAcceptanceState;
	}

	public AttributeKey getRecipientsSafeIdAliasKey() {
		return recipientsSafeIdAliasKey;
	}

	public String getRecipientsBuName() {
		return recipientsBuName;
	}

	public String getRecipientsBuTown() {
		return recipientsBuTown;
	}

	public String getSendersObjectId() {
		return sendersObjectId;
	}

	public String getSendersFlowRef() {
		return sendersFlowRef;
	}

	public String getSendersFlowAcceptanceState() {
		return sendersFlowAcceptanceState;
	}

	public String getRecipientsFlowAcceptanceState() {
		return recipientsFlowAcceptanceState;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RelationFlow relationFlow = (RelationFlow) o;

		// Two null IDs count as equal, and a null never equals a set value.
		if (senderBuId != null ? !senderBuId.equals(relationFlow.senderBuId) : relationFlow.senderBuId != null)
			return false;
		return recipientsSafeIdAliasKey != null ? recipientsSafeIdAliasKey.equals(relationFlow.recipientsSafeIdAliasKey) : relationFlow.recipientsSafeIdAliasKey == null;

	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal flows hash alike. Example: senderBuId "a"
		// (hash 97) with a null key gives 97 * 31 + 0 = 3007.
		int result = senderBuId != null ? senderBuId.hashCode() : 0;
		result = 31 * result + (recipientsSafeIdAliasKey != null ? recipientsSafeIdAliasKey.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "RelationFlow{" +
				"sendersBUName='" + sendersBuName + '\'' +
				", senderBUID='" + senderBuId + '\'' +
				", recipientsSafeIDAliasKey=" + recipientsSafeIdAliasKey +
				", recipientsBUName='" + recipientsBuName + '\'' +
				", recipientsBUTown='" + recipientsBuTown + '\'' +
				", recipientsBUID='" + recipientsBuId + '\'' +
				", sendersObjectID='" + sendersObjectId + '\'' +
				", sendersObjectAlias='" + sendersObjectAlias + '\'' +
				", recipientsObjectAlias='" + recipientsObjectAlias + '\'' +
				", flowVersion=" + flowVersion +
				", sendersFlowRef='" + sendersFlowRef + '\'' +
				", sendersFlowAlias='" + sendersFlowAlias + '\'' +
				", sendersFlowAcceptanceState='" + sendersFlowAcceptanceState + '\'' +
				", recipientsFlowAcceptanceState='" + recipientsFlowAcceptanceState + '\'' +
				", autoAccessorRoleIDs=" + autoAccessorRoleIds +
				'}';
	}
}
